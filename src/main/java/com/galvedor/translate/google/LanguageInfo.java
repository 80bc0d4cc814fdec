package com.galvedor.translate.google;

/**
 * A language the service supports: its code and its name.
 */
public class LanguageInfo {
	public final String langID, name;

	public LanguageInfo(String langID, String name) {
		this.langID = langID;
		this.name = name;
	}
}
