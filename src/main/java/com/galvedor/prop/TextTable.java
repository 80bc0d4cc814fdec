package com.galvedor.prop;

import com.galvedor.LocaleInfo;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A text table: the texts of one language by text id, each a {@link KStringProp} child, with the language code
 * ({@value #LANGUAGE_CODE}) and a description. A derived table holds the texts of another language and refers to
 * the table it derives from ({@value #BASE_TEXT_TABLE}); a text it does not define is taken from that table.
 */
public class TextTable extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The child holding the language code. */
	public static final String LANGUAGE_CODE = "languageCode";
	/** The child of a derived table referring to the table it derives from. */
	public static final String BASE_TEXT_TABLE = "baseTextTable";

	public TextTable() {
	}

	public TextTable(Atom atom) {
		super(atom);
	}

	/** @return the language code, or null when unset */
	public String getLanguageCode() {
		String s = getString(LANGUAGE_CODE);
		return s != null && !s.isEmpty() ? s : null;
	}

	/** @return the English name of the language (for instance "Swedish"), or null without language code */
	public String getLanguageDescription() {
		String code = getLanguageCode();
		return code != null ? LocaleInfo.getLocaleInfo(code).getLocale().getDisplayName(Locale.ENGLISH) : null;
	}

	/** @return the description, or null when unset */
	public String getDescription() {
		String s = getString(Atom.DESCR);
		return s != null && !s.isEmpty() ? s : null;
	}

	/** @return the table this one derives from, or null */
	public TextTable getBaseTextTable() {
		return getProp(BASE_TEXT_TABLE) instanceof TextTableReference r ? r.getTextTable() : null;
	}

	/** @return the tables of the same tree that derive from this one */
	public TextTable[] getDerivedTextTables() {
		ArrayList<TextTable> l = new ArrayList<>();
		PropCnr root = getRootParent();
		if (root != null)
			for (TextTable t : root.getAllProps(TextTable.class))
				if (t != this && t.getBaseTextTable() == this)
					l.add(t);
		return l.toArray(new TextTable[0]);
	}

	/** @return the text property of an id in this table, or null */
	public KStringProp getTextProp(String textId) {
		return getProp(textId) instanceof KStringProp p ? p : null;
	}

	/** @return the text of an id: this table's, else that of the table it derives from; null when undefined */
	public KString getText(String textId) {
		KString k = null;
		ArrayList<TextTable> seen = new ArrayList<>();
		for (TextTable t = this; t != null && k == null && !seen.contains(t); t = t.getBaseTextTable()) {
			seen.add(t);
			KStringProp p = t.getTextProp(textId);
			k = p != null ? p.getKString() : null;
		}
		return k;
	}
}
