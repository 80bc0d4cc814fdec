/*
 * Tests KString, which parses HTML or plain source with optional {#...} and {@...} tags. It
 * renders the result as plain text or HTML, and converts it to editor HTML with tags in
 * non-editable spans that parses back. Syntax errors report their source offset. References are
 * resolved through an IKStringInfoProvider whose root prop holds the referenced texts.
 */
package com.galvedor.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.text.KString.Kind;
import com.galvedor.text.KString.Type;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KStringTest {

	@Test
	void editorRoundTripKeepsTextAndTags() throws Exception {
		String src = "<b class='x'>Hi</b> {#texts/name}&nbsp;{{<br>";
		KString ks = new KString(Type.HTML, src, true);
		assertEquals(src, ks.getRawString());
		assertEquals(1, ks.getTags().length);
		String forEditor = ks.getRawHTMLStringForEditor();
		assertEquals("<b class='x'>Hi</b> <span class=\"izTag\" contenteditable=\"false\">{#texts/name}</span>&nbsp;{{<br>", forEditor);
		// The last argument picks the kind: false gives CLASSICAL, true TRUSTED.
		KString back = KString.createKStringForEditor(forEditor, true, false);
		assertEquals(ks, back);
		assertEquals(Kind.CLASSICAL, back.getKind());
		assertEquals(Kind.TRUSTED, KString.createKStringForEditor(forEditor, true, true).getKind());

		KString plain = new KString(Type.PLAIN, "a < b\n{@field}", true);
		// Plain text becomes editor HTML with < escaped and the newline as br; parsing that back
		// yields an HTML raw string.
		assertEquals("a &lt; b<br><span class=\"izTag\" contenteditable=\"false\">{@field}</span>", plain.getRawHTMLStringForEditor());
		assertEquals("a &lt; b<br>{@field}", KString.createKStringForEditor(plain.getRawHTMLStringForEditor(), true, false).getRawString());
	}

	@Test
	void editorHtmlDropsElementsClassicalMayNotUse() throws Exception {
		// Without trust a section element is dropped but its text kept, and the quoted > in its
		// attribute does not end the tag. Parsing the element directly throws instead, and only a
		// trusted KString keeps it.
		assertEquals("<b>x</b>y", KString.createKStringForEditor("<b>x</b><section data-a='>'>y</section>", false, false).getRawString());
		assertThrows(KStringParseException.class, () -> new KString(Type.HTML, "<section>y</section>", false));
		assertEquals("<section>y</section>", KString.newTrustedHTMLKString("<section>y</section>", false).getRawString());
	}

	@Test
	void renderingResolvesMarkupEntitiesAndBraces() throws Exception {
		KString ks = new KString(Type.HTML, "<p>a &amp; b<br/>c&#x41;</p><!-- note -->{{x} {#missing}", true);
		// Plain rendering decodes entities, turns br into a newline, drops the comment, collapses
		// {{ to { and leaves an unresolved reference as written. HTML rendering keeps markup and
		// entities.
		assertEquals("a & b\ncA{x} {#missing}", ks.getPLAINString(null));
		assertEquals("<p>a &amp; b<br/>c&#x41;</p><!-- note -->{x} {#missing}", ks.getHTMLString(null));
		assertEquals("1 &lt; 2<br>3", new KString(Type.PLAIN, "1 < 2\n3", false).getHTMLString(null));
	}

	@Test
	void syntaxErrorsGiveTheirPosition() {
		// An unclosed element reports its opening tag, and a mismatched close its own start (6). A
		// bare & or < reports its index, and an unclosed quote its opening quote (8). An
		// unterminated tag or comment reports its first character.
		assertPosition(0, Type.HTML, "<b>open", false);
		assertPosition(6, Type.HTML, "<b><i></b></i>", false);
		assertPosition(2, Type.HTML, "a & b", false);
		assertPosition(8, Type.HTML, "<a href='x>y</a>", false);
		assertPosition(2, Type.HTML, "1 < 2", false);
		assertPosition(3, Type.PLAIN, "ab {#ref", true);
		assertPosition(0, Type.PLAIN, "{x}", true);
		assertPosition(3, Type.HTML, "ab <!-- x", false);
	}

	@Test
	void badReferenceIsATagErrorNotAParseError() throws Exception {
		ArrayList<KStringStyleRange> ranges = new ArrayList<>();
		KString ks = new KStringStyled(Type.HTML, "<i a=\"v\">x</i>{#bad ref}", true, ranges);
		KStringTag t = ks.getTags()[0];
		// The bad reference still becomes a tag spanning 14 to 24, with its problem kept on the
		// tag instead of failing the parse.
		assertEquals(14, t.getSourcePosition());
		assertEquals(10, t.getSourceLength());
		assertNotNull(t.getReferenceError());
		// Ranges as type, start, length: <i at 0, the attribute name at 3, the quoted value at 5,
		// > at 8, </i> at 10 and the tag at 14. The text x at 9 gets none.
		int[][] expected = { { 2, 0, 2 }, { 3, 3, 1 }, { 4, 5, 3 }, { 2, 8, 1 }, { 2, 10, 4 }, { 0, 14, 10 } };
		assertArrayEquals(expected, ranges.stream().map(r -> new int[] { r.type, r.start, r.length }).toArray(int[][]::new));
		assertEquals("<i a=\"v\">x</i>{#bad ref}", ks.getSource());
		// With tags off nothing is read as a tag, and getTags returns null.
		assertNull(new KString(Type.PLAIN, "{not a tag", false).getTags());
		// An unparsed trusted string keeps even broken markup.
		assertEquals("<x", KString.newTrustedUnparsedHTMLKString("<x").getRawString());
	}

	@Test
	void textReferencesResolveThroughTheProvider() throws Exception {
		PropCnr root = new PropCnr(Atom.get("root"));
		PropCnr texts = new PropCnr(Atom.get("texts"));
		root.addProp2(texts);
		texts.addProp2(new KStringProp(Atom.get("name"), new KString(Type.HTML, "<b>Ann</b> &amp; {#texts/other}", true)));
		texts.addProp2(new KStringProp(Atom.get("other"), new KString(Type.PLAIN, "Bo<", false)));
		IKStringInfoProvider provider = new IKStringInfoProvider() {
			@Override public GProp<?> getResolveReferenceProperty() { return root; }
			@Override public double getDPR() { return 1; }
			@Override public String getTargetLanguageCode() { return null; }
			@Override public String getResourcePrefix() { return "/$"; }
			@Override public boolean installFonts(List<FontFiles> fonts) { return false; }
		};
		KString ks = new KString(Type.PLAIN, "Hi {#texts/name}, {#texts/none}", true);
		// name resolves through texts in the provider's root and pulls in other. Plain output is
		// fully unescaped. HTML output keeps name's markup but escapes the plain 'Bo<'. A missing
		// reference stays literal.
		assertEquals("Hi Ann & Bo<, {#texts/none}", ks.getPLAINString(provider));
		assertEquals("Hi <b>Ann</b> &amp; Bo&lt;, {#texts/none}", ks.getHTMLString(provider));
		// In editor form each tag span gets a title with its resolved text, escaped, or the tag
		// itself when it does not resolve.
		assertEquals("Hi <span class=\"izTag\" contenteditable=\"false\" title=\"Ann &amp; Bo&lt;\">{#texts/name}</span>, "
				+ "<span class=\"izTag\" contenteditable=\"false\" title=\"{#texts/none}\">{#texts/none}</span>", ks.getRawHTMLStringForEditor(provider));
	}

	private static void assertPosition(int pos, Type type, String src, boolean tags) {
		KStringParseException e = assertThrows(KStringParseException.class, () -> new KString(type, src, tags));
		assertEquals(pos, e.getParsePosition(), e.getMessage());
	}
}
