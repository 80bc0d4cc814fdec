/*
 * Checks a KString source in one left-to-right pass and records its tags and highlight ranges. The
 * shared index i advances only through tag, entity and markup, each of which leaves it just past
 * what it consumed. Start tags go on a stack of {lowercased name, start index} that matching end
 * tags pop. The first syntax error throws with its position, so ranges added before it stay in the
 * caller's list.
 */
package com.galvedor.text;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

/**
 * Checks the source of a KString and finds its tags and highlight ranges (see {@link KString} for
 * the syntax).
 */
final class KStringParser {

	/** The elements a CLASSICAL HTML text may use. */
	static final Set<String> CLASSICAL_ELEMENTS = Set.of("a", "abbr", "b", "big", "blockquote", "br", "cite", "code", "del", "div", "em", "font", "h1",
			"h2", "h3", "h4", "h5", "h6", "hr", "i", "img", "ins", "kbd", "li", "mark", "ol", "p", "pre", "q", "s", "small", "span", "strike", "strong", "sub",
			"sup", "tt", "u", "ul", "var", "wbr");

	/** Elements without end tag. */
	static final Set<String> VOID_ELEMENTS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr");

	private final String s;
	private final int n;
	private final boolean html;
	private final boolean classical;
	private final boolean useTags;
	private final List<KStringStyleRange> ranges;
	private final List<KStringTag> tags;
	private int i;

	private KStringParser(String s, boolean html, boolean classical, boolean useTags, List<KStringStyleRange> ranges, List<KStringTag> tags) {
		this.s = s;
		this.n = s.length();
		this.html = html;
		this.classical = classical;
		this.useTags = useTags;
		this.ranges = ranges;
		this.tags = tags;
	}

	/**
	 * @param ranges receives the highlight ranges, or null
	 * @param tags receives the tags found
	 */
	static void parse(String source, boolean html, boolean classical, boolean useTags, List<KStringStyleRange> ranges, List<KStringTag> tags)
			throws KStringParseException {
		new KStringParser(source, html, classical, useTags, ranges, tags).run();
	}

	/**
	 * Converts end to a length and skips empty spans; a null list means the caller wants no
	 * highlighting.
	 */
	private void range(int type, int start, int end) {
		if (ranges != null && end > start)
			ranges.add(new KStringStyleRange(type, start, end - start));
	}

	private void run() throws KStringParseException {
		ArrayDeque<Object[]> open = new ArrayDeque<>();
		while (i < n) {
			char c = s.charAt(i);
			if (useTags && c == '{')
				tag();
			else if (html && c == '<')
				markup(open);
			else if (html && c == '&')
				entity();
			else
				i++;
		}
		// Only the innermost unclosed element is reported, at the index of its start tag.
		if (!open.isEmpty()) {
			Object[] top = open.peek();
			throw new KStringParseException("Element <" + top[0] + "> is not closed", (Integer) top[1]);
		}
	}

	private void tag() throws KStringParseException {
		int start = i;
		// "{{" is consumed as a pair and yields no tag, the same way render writes one literal
		// brace.
		if (i + 1 < n && s.charAt(i + 1) == '{') {
			i += 2;
			return;
		}
		int close = s.indexOf('}', i + 1);
		if (close < 0)
			throw new KStringParseException("Tag is not closed with '}'; write {{ for a literal '{'", start);
		// For "{}" close equals i + 1, so kind is 0 and the tag is rejected as unknown.
		char kind = close > i + 1 ? s.charAt(i + 1) : 0;
		if (kind != '#' && kind != '@')
			throw new KStringParseException("Unknown tag " + s.substring(start, close + 1) + ": use {#reference} or {@field}; write {{ for a literal '{'", start);
		String ref = s.substring(i + 2, close);
		String error = null;
		// A bad reference does not throw: the tag is kept with its error and highlighted as type
		// 0, e.g. "{#a b}" gets "Invalid character ' '".
		if (ref.isEmpty())
			error = "Empty reference in tag";
		else
			for (int k = 0; k < ref.length() && error == null; k++) {
				char r = ref.charAt(k);
				if (!(Character.isLetterOrDigit(r) || "_.$:/-".indexOf(r) >= 0))
					error = "Invalid character '" + r + "' in reference '" + ref + "'";
			}
		i = close + 1;
		// The length includes both braces, e.g. "{#x}" found at index 3 gives position 3, length
		// 4.
		tags.add(new KStringTag(kind, ref, start, i - start, error));
		range(error != null ? 0 : 1, start, i);
	}

	private void entity() throws KStringParseException {
		int start = i++;
		int k = i;
		if (k < n && s.charAt(k) == '#') {
			k++;
			boolean hex = k < n && (s.charAt(k) == 'x' || s.charAt(k) == 'X');
			if (hex)
				k++;
			int d = k;
			while (k < n && Character.digit(s.charAt(k), hex ? 16 : 10) >= 0)
				k++;
			// k = -1 marks an entity with no digits, e.g. "&#;" or "&#x;". Named entities are only
			// checked for their form, so "&foo;" passes here.
			if (k == d)
				k = -1;
		} else {
			int d = k;
			while (k < n && (k == d ? Character.isLetter(s.charAt(k)) : Character.isLetterOrDigit(s.charAt(k))))
				k++;
			if (k == d)
				k = -1;
		}
		if (k < 0 || k >= n || s.charAt(k) != ';')
			throw new KStringParseException("Invalid character entity; write &amp; for a literal '&'", start);
		i = k + 1;
		range(5, start, i);
	}

	private String name(int from) {
		// The first character must be a letter or digit; '-', '_', ':' and '.' are accepted only
		// after it.
		int k = from;
		while (k < n && (Character.isLetterOrDigit(s.charAt(k)) || (k > from && "-_:.".indexOf(s.charAt(k)) >= 0)))
			k++;
		return s.substring(from, k);
	}

	private void skipSpace() {
		while (i < n && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private void markup(ArrayDeque<Object[]> open) throws KStringParseException {
		int start = i;
		if (s.startsWith("<!--", i)) {
			int end = s.indexOf("-->", i + 4);
			if (end < 0)
				throw new KStringParseException("Comment is not closed with -->", start);
			i = end + 3;
			range(6, start, i);
			return;
		}
		boolean closing = i + 1 < n && s.charAt(i + 1) == '/';
		String name = name(i + (closing ? 2 : 1));
		if (name.isEmpty() || !Character.isLetter(name.charAt(0)))
			throw new KStringParseException("'<' must start an element; write &lt; for a literal '<'", start);
		String lname = name.toLowerCase();
		// The check uses the lowercased name, so <B> is allowed like <b>.
		if (classical && !CLASSICAL_ELEMENTS.contains(lname))
			throw new KStringParseException("Element <" + name + "> is not allowed", start);
		i += name.length() + (closing ? 2 : 1);
		if (closing) {
			skipSpace();
			if (i >= n || s.charAt(i) != '>')
				throw new KStringParseException("End tag </" + name + " is not closed with '>'", start);
			i++;
			// An end tag must match the innermost open element, e.g. "<b><i></b>" fails at </b>
			// with "Expected </i>".
			if (open.isEmpty() || !open.peek()[0].equals(lname))
				throw new KStringParseException(open.isEmpty() ? "End tag </" + name + "> without start tag" : "Expected </" + open.peek()[0] + ">", start);
			open.pop();
			range(2, start, i);
			return;
		}
		range(2, start, i);
		while (true) {
			skipSpace();
			if (i >= n)
				throw new KStringParseException("Start tag <" + name + " is not closed with '>'", start);
			char c = s.charAt(i);
			if (c == '>' || s.startsWith("/>", i)) {
				int e = c == '>' ? i + 1 : i + 2;
				range(2, i, e);
				i = e;
				// "/>" closes any element at once, and a void element such as br needs no end tag,
				// so neither is pushed.
				if (c == '>' && !VOID_ELEMENTS.contains(lname))
					open.push(new Object[] { lname, start });
				return;
			}
			String attr = name(i);
			if (attr.isEmpty())
				throw new KStringParseException("Invalid attribute in <" + name + ">", i);
			range(3, i, i + attr.length());
			i += attr.length();
			skipSpace();
			// An attribute without '=' has no value and no value range.
			if (i < n && s.charAt(i) == '=') {
				i++;
				skipSpace();
				int vs = i;
				char q = i < n ? s.charAt(i) : 0;
				if (q == '"' || q == '\'') {
					// A quoted value ends at the next matching quote; '<' and '&' inside it are
					// not checked.
					int ve = s.indexOf(q, i + 1);
					if (ve < 0)
						throw new KStringParseException("Value of attribute " + attr + " is not closed with " + q, vs);
					i = ve + 1;
				} else {
					// An unquoted value stops at whitespace, '>', a quote, '<', '=' or a backtick,
					// and must not be empty.
					while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && "\"'<=`".indexOf(s.charAt(i)) < 0)
						i++;
					if (i == vs)
						throw new KStringParseException("Missing value of attribute " + attr, vs);
				}
				range(4, vs, i);
			}
		}
	}
}
