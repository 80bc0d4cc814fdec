/*
 * Checks the static helpers of ExternalizeTextsDialog on one component. It covers which texts
 * getTexts offers, the ID that defaultID proposes, how uniqueID numbers a taken ID, and what
 * validate reports for a list of entries checked against a text table.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Which texts Externalize texts offers, the IDs it proposes and the IDs it refuses (B-J14). */
class ExternalizeTextsDialogTest
{
	private static KStringProp text(PropCnr comp, String name, String raw) throws Exception
	{
		// Every text here gets the flag true. TextTableTest shows that with this flag a
		// {#text/...} value is not externalizable, while without it the same value is.
		KStringProp p = new KStringProp(Atom.get(name), new KString(KString.Type.PLAIN, raw, true));
		comp.addProp2(p);
		return p;
	}

	@Test
	void offeredTextsProposedAndRefusedIDs() throws Exception
	{
		PropCnr comp = new PropCnr(Atom.get("2nd button"));
		KStringProp literal = text(comp, "$text", "Save");
		text(comp, "$title", "{#text/texts/title}");
		text(comp, "$tooltip", "  ");
		// Only the literal text is offered; the reference and the blank text are left out.
		assertEquals(List.of(literal), ExternalizeTextsDialog.getTexts(List.of(comp)), "tag-only and blank texts stay");
		// Spaces become '_', component and property names are joined with '_', and a leading '_'
		// appears before the digit: "2nd button" with "$text" gives "_2nd_button_$text".
		assertEquals("_2nd_button_$text", ExternalizeTextsDialog.defaultID(literal));
		// uniqueID appends the first free number, starting at 2. Since save and save_2 are taken,
		// the result is save_3.
		assertEquals("save_3", ExternalizeTextsDialog.uniqueID("save", Set.of("save", "save_2")));

		EditorTextTable table = new EditorTextTable(Atom.get("texts"));
		table.addProp2(new KStringProp(Atom.get("used"), new KString(KString.Type.PLAIN, "x", true)));
		ExternalizeTextsDialog.Entry a = new ExternalizeTextsDialog.Entry(literal), b = new ExternalizeTextsDialog.Entry(literal);
		a.textID = "save";
		b.textID = "save";
		// validate returns one message or null. The cases are an ID repeated among the entries, an
		// ID already in the table, or an invalid ID prefixed with that ID. "save.again" passes, so
		// a dot is allowed.
		assertEquals("The text ID \"save\" is already used", ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "used";
		assertEquals("The text ID \"used\" is already used", ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "1st";
		assertEquals("1st: A text ID must start with a letter or '_'", ExternalizeTextsDialog.validate(List.of(a, b), table));
		b.textID = "save.again";
		assertNull(ExternalizeTextsDialog.validate(List.of(a, b), table));
		assertFalse(ExternalizeTextsDialog.isExternalizable(null));
	}
}
