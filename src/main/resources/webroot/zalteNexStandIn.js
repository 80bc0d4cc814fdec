/*
 * A plain stand-in for the browser-side panel designer and Design Viewer of the zalteNex Designer (the real
 * renderer is not part of this repository). It boots the bridge to the editor, reads the transactions it gets
 * (layout of com.galvedor.SendTransaction: byte, unsigned in 7-bit groups, boolean, string as UTF-8 byte count + 1),
 * draws the components of the panel's client property tree (com.galvedor.prop.PropMgr) as named boxes, and in the
 * designer reports clicks as marked components, the boxes' bounds after drawing and drops on the boxes
 * (com.zaltenex.panel.ClientSideEditor: 106 marks, 110 parent/child of the mark exist, 112 bounds, 108 drop, 4 ready;
 * answers 100 marks, 102 select sibling, 103 select parent/child, 104 print). Nothing more.
 */
(function () {
	"use strict";
	var atoms = {}, tree = null, panel = null, marks = [], send = null, designer, designDiv, ready = false;

	function Reader(bytes) { this.b = bytes; this.p = 0; }
	Reader.prototype.more = function () { return this.p < this.b.length; };
	Reader.prototype.byte = function () { return this.b[this.p++]; };
	Reader.prototype.bool = function () { return this.byte() !== 0; };
	Reader.prototype.unsigned = function () {
		var v = 0, s = 0, x;
		do { x = this.byte(); v += (x & 127) * Math.pow(2, s); s += 7; } while (x & 128);
		return v;
	};
	Reader.prototype.string = function () {
		var n = this.unsigned();
		if (n === 0) return null;
		var s = new TextDecoder().decode(this.b.subarray(this.p, this.p + n - 1));
		this.p += n - 1;
		return s;
	};

	function Writer() { this.b = []; }
	Writer.prototype.byte = function (v) { this.b.push(v & 255); return this; };
	Writer.prototype.bool = function (v) { return this.byte(v ? 1 : 0); };
	Writer.prototype.unsigned = function (v) {
		while (v > 127) { this.b.push((v & 127) | 128); v = Math.floor(v / 128); }
		this.b.push(v);
		return this;
	};
	Writer.prototype.signed = function (v) {
		v = Math.round(v);
		return this.unsigned(v < 0 ? -2 * v - 1 : 2 * v);
	};
	Writer.prototype.string = function (s) {
		if (s === null) return this.unsigned(0);
		var u = new TextEncoder().encode(s);
		this.unsigned(u.length + 1);
		for (var i = 0; i < u.length; i++) this.b.push(u[i]);
		return this;
	};

	/* A property of the client tree: {name, cls, cnr, value, children, parent}. */
	function readProp(r, parent) {
		var p = { name: atoms[r.unsigned()] || "", cls: r.string(), parent: parent };
		p.cnr = (r.byte() & 2) !== 0;
		if (p.cnr) {
			p.children = [];
			for (var n = r.unsigned(); n > 0; n--) p.children.push(readProp(r, p));
		} else p.value = r.string();
		return p;
	}

	function child(p, name) {
		for (var i = 0; p && p.children && i < p.children.length; i++) if (p.children[i].name === name) return p.children[i];
		return null;
	}

	/* The components of a component: the containers in its "comps" child. */
	function comps(p) {
		var c = child(p, "comps");
		return c ? c.children.filter(function (x) { return x.cnr; }) : [];
	}

	function path(c) {
		var names = [];
		for (var p = c; p && p !== panel; p = p.parent) names.unshift(p.name);
		return names.join("/");
	}

	function receive(bytes) {
		var r = new Reader(bytes);
		while (r.more()) {
			var code = r.byte(), n;
			if (code === 0) for (n = r.unsigned(); n > 0; n--) atoms[r.unsigned()] = r.string();
			else if (code === 2) { tree = readProp(r, null); draw(); }
			else if (code === 7) for (n = r.unsigned(); n > 0; n--) r.string();
			else if (code === 100) { marks = []; for (n = r.unsigned(); n > 0; n--) marks.push(r.string()); showMarks(); }
			else if (code === 101) r.unsigned();
			else if (code === 102) sibling(r.bool());
			else if (code === 103) parentChild(r.bool());
			else if (code === 104) window.print();
			else if (code < 105 || code > 106) { console.log("Stand-in ignores transaction " + code); return; }
		}
	}

	function draw() {
		panel = child(tree, "panel");
		panel = panel && panel.children.length ? panel.children[0] : null;
		designDiv.textContent = "";
		if (panel) designDiv.appendChild(box(panel, true));
		showMarks();
		if (panel && send && designer) sendBounds();
		if (!ready && send && designer) { ready = true; send(new Writer().byte(4).string("stand-in drawn")); }
	}

	function box(c, isPanel) {
		var e = document.createElement("div"), label = document.createElement("span");
		e.className = "izBox" + (isPanel ? " izPanel" : "");
		label.className = "izName";
		label.textContent = c.name + " ";
		var small = document.createElement("small");
		small.textContent = c.cls;
		label.appendChild(small);
		e.appendChild(label);
		c.client = e;
		c.isUIContainer = !!child(c, "comps");
		c.getUIComps = function () { return comps(c); };
		c.getFullPropName = function () { return path(c); };
		c.getPropFromPath = function (s) { return find(s); };
		comps(c).forEach(function (k) { e.appendChild(box(k, false)); });
		e.addEventListener("click", function (ev) {
			ev.stopPropagation();
			if (!designer) return;
			var p = path(c), i = marks.indexOf(p);
			if (ev.ctrlKey || ev.shiftKey || ev.metaKey) { if (i < 0) marks.push(p); else marks.splice(i, 1); }
			else marks = [p];
			showMarks();
			sendMarks();
		});
		e.addEventListener("drop", function (ev) {
			ev.preventDefault();
			ev.stopPropagation();
			if (designer) drop(c, ev);
		});
		return e;
	}

	/* Each box's rectangle and its container's client area, in panel pixels. */
	function sendBounds() {
		var w = new Writer().byte(112), boxes = [], o = panel.client.getBoundingClientRect();
		(function walk(c, parent) {
			boxes.push([c, parent]);
			comps(c).forEach(function (k) { walk(k, c.client); });
		})(panel, designDiv);
		w.unsigned(boxes.length);
		boxes.forEach(function (b) {
			var r = b[0].client.getBoundingClientRect(), p = b[1], q = p.getBoundingClientRect();
			w.string(path(b[0])).signed(r.left - o.left).signed(r.top - o.top).signed(r.width).signed(r.height)
				.signed(q.left + p.clientLeft - o.left).signed(q.top + p.clientTop - o.top).signed(p.clientWidth).signed(p.clientHeight);
		});
		send(w);
	}

	/*
	 * A drop on a box: into it when it is a container, else before it in its container. The items come from outside
	 * the page (the palette's "NewPanelComponent:/name", a designer tree's references, one a line), each named by its
	 * last name; copied when from the palette or so dropped. Then the position as the container's layout reads it (on a
	 * grid container's own box the cell under the mouse).
	 */
	function drop(c, ev) {
		var t = c.isUIContainer ? c : c.parent.parent, i = c === t ? comps(t).length : comps(t).indexOf(c);
		var text = ev.dataTransfer.getData("text") || "", names = text.split("\n").filter(function (s) { return s; });
		var layout = child(t, "layoutManager"), kind = layout ? layout.cls : "", data = c === t ? null : child(c, "layout");
		var w = new Writer().byte(108).string(path(t)).byte(/^NewPanel/.test(text) || ev.dataTransfer.dropEffect === "copy" ? 1 : 0);
		w.unsigned(names.length);
		names.forEach(function (s) { w.string("$drag/" + s.substring(s.lastIndexOf("/") + 1)); });
		var r = t.client.getBoundingClientRect();
		if (kind === "AbsoluteLayout") names.forEach(function () {
			w.unsigned(Math.max(0, Math.round(ev.clientX - r.left))).unsigned(Math.max(0, Math.round(ev.clientY - r.top)));
		});
		else if (kind === "GridLayout" && !data)
			w.unsigned(cell(t, ev.clientY, "top", "bottom", "row")).unsigned(cell(t, ev.clientX, "left", "right", "col"));
		else if (kind === "GridLayout") w.unsigned(value(data, "row")).unsigned(value(data, "col"));
		else if (kind === "BorderLayout") w.byte(value(data, "region"));
		else {
			w.unsigned(i);
			if (kind === "HeadingLayout") w.bool(false);
		}
		send(w);
	}

	/* The row (column) at the mouse in a grid container: that of the children's boxes it reaches, the next past their end. */
	function cell(t, at, start, end, name) {
		return comps(t).reduce(function (n, k) {
			var r = k.client.getBoundingClientRect();
			return r[start] > at ? n : Math.max(n, value(child(k, "layout"), name) + (at > r[end] ? 1 : 0));
		}, 0);
	}

	function value(p, name) {
		var v = child(p, name);
		return v ? Math.max(0, parseInt(v.value, 10) || 0) : 0;
	}

	function find(p) {
		var c = panel, names = p ? p.split("/") : [];
		for (var i = 0; c && i < names.length; i++) c = child(c, names[i]);
		return c;
	}

	function showMarks() {
		(function walk(c) {
			if (!c || !c.client) return;
			c.client.classList.toggle("izMarked", marks.indexOf(path(c)) >= 0);
			comps(c).forEach(walk);
		})(panel);
	}

	function sendMarks() {
		if (!send) return;
		var w = new Writer().byte(106).unsigned(marks.length);
		marks.forEach(function (m) { w.string(m); });
		send(w);
		var c = marks.length === 1 ? find(marks[0]) : null;
		send(new Writer().byte(110).bool(!!c && c !== panel).bool(!!c && comps(c).length > 0));
	}

	function sibling(next) {
		var c = marks.length ? find(marks[0]) : null;
		if (!c || c === panel) return;
		var list = comps(c.parent.parent), i = list.indexOf(c) + (next ? 1 : -1);
		marks = [path(list[(i + list.length) % list.length])];
		showMarks();
		sendMarks();
	}

	function parentChild(parent) {
		var c = marks.length ? find(marks[0]) : null, t = !c ? null : parent ? (c === panel ? null : c.parent.parent) : comps(c)[0];
		if (!t) return;
		marks = [path(t)];
		showMarks();
		sendMarks();
	}

	function start() {
		var w = new Writer().byte(3).unsigned(3);
		w.string("languageCode").string((navigator.language || "en").substring(0, 2));
		w.string("DPR").string(String(window.devicePixelRatio || 1));
		w.string("navigator.userAgent").string(navigator.userAgent);
		send(w);
	}

	function boot() {
		designDiv = document.getElementById("izDesign");
		designer = document.body.dataset.mode === "designer";
		window.izDesigner = { designDiv: designDiv, RULER_SIZE: 0, getPanel: function () { return panel; } };
		window.izParams = { zoom: 100 };
		designDiv.addEventListener("dragover", function (ev) { ev.preventDefault(); });
		if (designer && typeof window.EclipseSend === "function") {
			send = function (w) { window.EclipseSend(String.fromCharCode.apply(null, w.b)); };
			window.izReceive = function (b64) {
				var s = atob(b64), b = new Uint8Array(s.length);
				for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i);
				receive(b);
			};
			window.EclipseStarted(String(document.documentMode || ""), navigator.userAgent);
			start();
			return;
		}
		var ws = new WebSocket((location.protocol === "https:" ? "wss://" : "ws://") + location.host
				+ (designer ? "/iizi/zalteNex.ws" : "/iizi/zalteNexDV.ws") + location.search);
		ws.binaryType = "arraybuffer";
		send = function (w) { ws.send(new Uint8Array(w.b)); };
		ws.onopen = start;
		ws.onmessage = function (e) { if (typeof e.data !== "string") receive(new Uint8Array(e.data)); };
		ws.onclose = function () { designDiv.insertAdjacentText("afterbegin", "Not connected. "); };
	}

	window.addEventListener("load", boot);
})();
