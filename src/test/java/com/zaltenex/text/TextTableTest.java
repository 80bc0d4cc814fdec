/*
 * Covers helpers around text tables. These are text ID rules, reading a language code, the base
 * link of a derived table, the user-validated flag, what Externalize texts offers, and the
 * font-face rules that the KString info provider writes into its style text.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.text.KString;
import com.galvedor.text.KString.Type;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TextTableTest {

	@Test
	void textIDsAreNamesATagCanReferTo() {
		// Accepted: a letter or '_' at the start, then '.', '-', '$', '_' and digits. Refused:
		// empty text, a leading digit, '/' and a space.
		assertNull(TextTableEditor.validateTextID("welcome_text.2-b$"));
		assertNull(TextTableEditor.validateTextID("_x"));
		assertNotNull(TextTableEditor.validateTextID(""));
		assertNotNull(TextTableEditor.validateTextID("2nd"));
		assertNotNull(TextTableEditor.validateTextID("a/b"));
		assertNotNull(TextTableEditor.validateTextID("a b"));
	}

	@Test
	void languageIsTakenFromTheListEntryOrATypedTag() {
		// A list entry yields the code in parentheses. A typed tag is trimmed and '_' becomes '-'.
		// A bare name or empty text gives null.
		assertEquals("sv", ServerPage.languageCodeOf("Swedish (sv)"));
		assertEquals("pt-BR", ServerPage.languageCodeOf(" pt_BR "));
		assertNull(ServerPage.languageCodeOf("Swedish"));
		assertNull(ServerPage.languageCodeOf(""));
	}

	@Test
	void derivedTableMustDefineTheTextsAndUserChangesCountAsReviewed() throws Exception {
		PropCnr root = new PropCnr(Atom.ROOT);
		EditorTextTable base = new EditorTextTable(Atom.get("base")), sv = new EditorTextTable(Atom.get("sv"));
		root.addProp2(base);
		root.addProp2(sv);
		// This reference makes sv derived from base, and only the derived table must define the
		// entries.
		sv.addProp2(new TextTableReference(Atom.get(TextTable.BASE_TEXT_TABLE), "base"));
		assertFalse(base.mustDefineDerivedEntries());
		assertTrue(sv.mustDefineDerivedEntries());

		KStringProp hello = new KStringProp(Atom.get("hello"), new KString(Type.PLAIN, "Hej", false));
		sv.addProp2(hello);
		// A text added to the derived table starts as user-validated. A new value marks it
		// validated again after the flag was cleared.
		assertTrue(hello.isUserValidated());
		hello.setUserValidated(false);
		hello.setPropValue(new KString(Type.PLAIN, "Hejsan", false));
		assertTrue(hello.isUserValidated());
	}

	@Test
	void externalizeOffersLiteralTextsWithUniqueIDs() throws Exception {
		// HTML counts and blank text does not. A {#text/...} value counts only when its flag is
		// false.
		assertTrue(ExternalizeTextsDialog.isExternalizable(new KString(Type.HTML, "<b>Hi</b>", false)));
		assertFalse(ExternalizeTextsDialog.isExternalizable(new KString(Type.PLAIN, " ", false)));
		assertFalse(ExternalizeTextsDialog.isExternalizable(new KString(Type.PLAIN, "{#text/main/hi}", true)));
		assertTrue(ExternalizeTextsDialog.isExternalizable(new KString(Type.PLAIN, "{#text/main/hi}", false)));

		PropCnr button = new PropCnr(Atom.get("ok button"));
		KStringProp text = new KStringProp(Atom.TEXT, new KString(Type.PLAIN, "OK", false));
		button.addProp2(text);
		assertEquals("ok_button_text", ExternalizeTextsDialog.defaultID(text));
		assertEquals("ok_button_text_3", ExternalizeTextsDialog.uniqueID("ok_button_text", Set.of("ok_button_text", "ok_button_text_2")));

		EditorTextTable table = new EditorTextTable(Atom.get("t"));
		table.addProp2(new KStringProp(Atom.get("used"), new KString(Type.PLAIN, "x", false)));
		ExternalizeTextsDialog.Entry a = new ExternalizeTextsDialog.Entry(text), b = new ExternalizeTextsDialog.Entry(text);
		a.textID = "one";
		b.textID = "two";
		assertNull(ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "one";
		assertNotNull(ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "used";
		assertNotNull(ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "2x";
		assertNotNull(ExternalizeTextsDialog.validate(List.of(a, b), table));
		// An empty list of entries also gets a message.
		assertNotNull(ExternalizeTextsDialog.validate(List.of(), table));
	}

	@Test
	void infoProviderDeclaresTheInstalledFonts() {
		FontFiles font = new FontFiles(Atom.get("f"));
		font.addProp2(new StringProp(Atom.NAME, "Roboto"));
		for (String file : new String[] { "fonts/r.ttf", "fonts/r.woff2" }) {
			// substring(8) cuts "fonts/r.", so the two files are named ttf and woff2.
			FontFile f = new FontFile(Atom.get(file.substring(8).replace('.', '_')));
			f.addProp2(new AssetReference(Atom.get("fileName"), file));
			font.addProp2(f);
		}
		KStringInfoProviderAdapter tooltip = new KStringInfoProviderAdapter(null, "http://localhost:9", null, false);
		assertEquals("<base href=\"http://localhost:9/\">", tooltip.getStyleTagText());
		// With a URL, the style text begins with a base tag. installFonts returns true only the
		// first time the same fonts are installed.
		assertTrue(tooltip.installFonts(List.of(font)));
		assertFalse(tooltip.installFonts(List.of(font)));
		String style = tooltip.getStyleTagText();
		// With false, only woff2 is declared, under the URL plus "/$/". With true, ttf comes first
		// as truetype, URLs start at the root and a style element holds them.
		assertTrue(style.contains("@font-face{font-family:'Roboto';src:url('http://localhost:9/$/fonts/r.woff2') format('woff2');font-style:normal;font-weight:normal;}"), style);
		assertFalse(style.contains("r.ttf"), style);
		KStringInfoProviderAdapter components = new KStringInfoProviderAdapter(null, null, null, true);
		components.installFonts(List.of(font));
		assertTrue(components.getStyleTagText().startsWith("<style>@font-face{font-family:'Roboto';src:url('/$/fonts/r.ttf') format('truetype'),url('/$/fonts/r.woff2')"),
			components.getStyleTagText());
		// With neither a URL nor fonts, the style text is null.
		assertNull(new KStringInfoProviderAdapter(null, null, null, true).getStyleTagText());
	}
}
