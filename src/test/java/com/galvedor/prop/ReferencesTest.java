/*
 * Checks reference properties: a text table reference that resolves to a data container and
 * follows renames and moves of the folders above it, a low-level reference reporting each change
 * to its owner, an asset reference giving a file and its URL, the runtime resolver mirroring
 * referenced styles into a client tree, and references surviving an XML round trip. Files are
 * containers that report themselves as files, and their data lives in a $data child, so a
 * reference names the file path, not the data container.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.event.GEvent;
import com.galvedor.prop.IPropReference.ReferenceChangeEvent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReferencesTest {
	/** root / text / main ($data = TextTable), root / panel (holds the reference) */
	static PropCnr file(PropCnr folder, String name, PropCnr data) {
		// Overrides only isPropFile, so a plain container counts as a file in these trees.
		PropCnr f = new PropCnr(Atom.get(name)) {
			@Override
			public boolean isPropFile() {
				return true;
			}
		};
		folder.addProp2(f);
		if (data != null)
			f.addProp2(data);
		return f;
	}

	@Test
	void referencePropResolvesFollowsRenameAndMoveAndReportsUnresolved() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module")), text = new PropCnr(Atom.get("text")), other = new PropCnr(Atom.get("other"));
		root.addProp(text);
		root.addProp(other);
		TextTable table = new TextTable(Atom.DATA_CONTAINER);
		PropCnr tableFile = file(text, "main", table);
		PropCnr panel = new PropCnr(Atom.get("panel"));
		root.addProp(panel);
		// Built from the table's reference name, which is the file path 'text/main' without $data.
		TextTableReference ref = new TextTableReference(Atom.get("defaultTextTable"), table.getReferencePropName());
		panel.addProp(ref);
		assertEquals("text/main", ref.getReference());
		root.resolveReferences(false);
		assertSame(table, ref.getTextTable());

		List<Integer> events = new ArrayList<>();
		ref.addPropListener(e -> events.add(e.getEventID()));
		// Renaming the file, then its folder, and then moving the file each rewrite the stored
		// path; between them the reference fires both VALUE and REFERENCE events.
		tableFile.renameProp(Atom.get("texts"));
		assertEquals("text/texts", ref.getReference());
		text.renameProp(Atom.get("tt"));
		assertEquals("tt/texts", ref.getReference());
		other.moveProp(tableFile, null, -1);
		assertEquals("other/texts", ref.getReference());
		assertSame(table, ref.getTextTable());
		assertTrue(events.contains(GEvent.VALUE) && events.contains(GEvent.REFERENCE));

		PropVerification v = new PropVerification(null);
		assertEquals(0, v.verify(root));
		// Removing the file breaks the reference, and verification then reports an ERROR naming
		// the missing path.
		other.removeProp(tableFile);
		assertNull(ref.getTextTable());
		assertEquals(IPropErrorItem.ERROR, v.verify(root));
		assertTrue(v.getErrors().get(0).getMessage().contains("'other/texts' is not found"));

		TextTable again = new TextTable(Atom.DATA_CONTAINER);
		// A new file under the same path is picked up with no explicit resolve call.
		file(other, "texts", again);
		assertSame(again, ref.getTextTable(), "a broken reference resolves again when its name appears");
		// Pointing at an existing container that is not a TextTable gives a class error instead.
		ref.setPropValue(new ReferenceString("panel"));
		assertEquals(IPropErrorItem.ERROR, v.verify(root));
		assertTrue(v.getErrors().get(0).getMessage().contains("is not a TextTable"));
	}

	@Test
	void propReferenceTellsItsOwner() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module")), panels = new PropCnr(Atom.get("panel"));
		root.addProp(panels);
		PropCnr main = new PropCnr(Atom.get("main"));
		panels.addProp(main);
		List<String> seen = new ArrayList<>();
		// The owner records each event as type and path, and accepts only containers as targets.
		IPropReference owner = new IPropReference() {
			@Override
			public IRefType getReferenceType() {
				return RefType.Annotation;
			}

			@Override
			public void onReferenceEvent(PropReference r, ReferenceChangeEvent type, GEvent e) {
				seen.add(type + " " + r.getName());
			}

			@Override
			public boolean isReferenceValid(GProp<?> p) {
				return p instanceof PropCnr;
			}
		};
		// A path with a leading slash starts at the root that resolve is given.
		PropReference ref = new PropReference("/panel/main", null, owner);
		assertEquals(PropReference.RESOLVED, ref.resolve(root, true, null));
		main.renameProp(Atom.get("start"));
		PropCnr moved = new PropCnr(Atom.get("moved"));
		root.addProp(moved);
		moved.moveProp(main, null, -1);
		panels.addProp(new StringProp(Atom.get("s")));
		assertEquals(PropReference.WRONG_CLASS, new PropReference("panel/s", null, owner).resolve(root, true, null));
		moved.removeProp(main);
		ref.dispose();
		// The wrong-class event comes from the second reference; every other entry comes from the
		// first, with its path updated after each rename and move.
		assertEquals(List.of("FOUND /panel/main", "RENAMED /panel/start", "MOVED /moved/start", "FOUND_WRONG_CLASS panel/s",
				"BROKEN /moved/start", "DISPOSED /moved/start"), seen);
	}

	@Test
	void assetReferenceGivesTheFileAndItsURL() throws Exception {
		// The folder's URI is the base for files beneath it, and the space in the file name is
		// percent-encoded in the URL; a path naming a plain folder is not valid.
		FolderURIPropCnr root = new FolderURIPropCnr(Atom.get("demo"), URI.create("file:/work/demo/"));
		PropCnr assets = new PropCnr(Atom.get("assets"));
		root.addProp(assets);
		PropCnr img = file(assets, "a b.png", null);
		AssetReference ref = new AssetReference(Atom.get("fileName"), "assets/a b.png");
		root.addProp(ref);
		assertTrue(ref.isValid());
		assertSame(img, ref.getFileURIPropCnr());
		assertEquals("file:/work/demo/assets/a%20b.png", ref.getFileURL().toString());
		assertFalse(new AssetReference(Atom.get("x"), "assets").isValid());
	}

	@Test
	void runtimeResolverBringsReferencedStylesIntoTheClientTree() {
		PropCnr module = new PropCnr(Atom.get("module")), style = new PropCnr(Atom.get("style"));
		module.addProp2(style);
		Styles base = new Styles(Atom.DATA_CONTAINER), common = new Styles(Atom.DATA_CONTAINER);
		file(style, "base", base);
		file(style, "common", common);
		common.setString("extends", "style/base");
		PropCnr client = new PropCnr(Atom.get("client")), comp = new PropCnr(Atom.get("comp"));
		client.addProp2(comp);
		comp.setString("extends", "style/common, style/none");
		List<String> seen = new ArrayList<>();
		// Styles count as sources only when their parent is a file; the client styles container is
		// an editor container, and the callbacks record each proxy added or removed.
		RuntimeResolver r = new RuntimeResolver(module, client) {
			@Override
			protected boolean isStylesSource(Styles prop) {
				return prop.getParent().isPropFile();
			}

			@Override
			protected PropCnr createStylesContainer() {
				return new EditorPropCnr(Atom.STYLES);
			}

			@Override
			protected void onClientStylesAdded(ClientStyles cs) {
				seen.add("+" + cs.proxy.getPropName());
			}

			@Override
			protected void onClientStylesRemoved(ClientStyles cs) {
				seen.add("-" + cs.proxy.getPropName());
			}
		};
		// The second call adds nothing. common comes in first and base follows through common's
		// extends setting, while the unknown 'style/none' brings in nothing.
		r.resolveReferences();
		r.resolveReferences();
		PropCnr styles = (PropCnr) client.getProp(Atom.STYLES);
		assertEquals(List.of("+style/common", "+style/base"), seen);
		assertSame(common, ((ProxyPropCnr) styles.getProp("style/common")).getTarget());
		// Removing a proxy lasts only until the next resolve while the client still refers to it;
		// dispose removes base, then common, and then the styles container itself.
		r.remove(common);
		assertNull(styles.getProp("style/common"));
		r.resolveReferences();
		assertNotNull(styles.getProp("style/common"), "still referred to: brought in again");
		r.dispose();
		assertNull(client.getProp(Atom.STYLES));
		assertEquals(List.of("+style/common", "+style/base", "-style/common", "+style/common", "-style/base", "-style/common"), seen);
	}

	@Test
	void referencesSurviveAFileRoundTrip() throws Exception {
		PropCnr root = new PropCnr(Atom.get("file"));
		PaletteColor c = new PaletteColor(Atom.get("brand"));
		root.addProp(c);
		c.addProp(new ColorReference(Atom.get("light"), "style/base"));
		c.addProp(new ColorProp(Atom.get("dark"), GColor.ofRef("primary")));
		// A reference with a scheme prefix is kept verbatim, and an asset reference made without a
		// path loads back as null.
		root.addProp(new TextTableReference(Atom.get("defaultTextTable"), "demo:/text/main"));
		root.addProp(new AssetReference(Atom.get("img")));
		PropCnr back = PropTreeTest.roundTrip(PropTreeTest.factory(), root);
		assertTrue(root.equalsTree(back));
		assertEquals("style/base", ((ColorReference) ((PaletteColor) back.getProp("brand")).getSchemeValue("light")).getReference());
		assertEquals("demo:/text/main", ((TextTableReference) back.getProp("defaultTextTable")).getReference());
		assertNull(((AssetReference) back.getProp("img")).getReference());
	}
}
