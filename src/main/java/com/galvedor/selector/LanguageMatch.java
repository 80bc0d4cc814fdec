package com.galvedor.selector;

import java.util.Locale;
import java.util.Set;

/**
 * The languages a selector can name, by language code (BCP 47 tag such as "sv" or "en-US"; '_' is taken as '-').
 */
public final class LanguageMatch {
	private static final Set<String> LANGUAGES = Set.of(Locale.getISOLanguages());

	private LanguageMatch() {
	}

	/**
	 * @param languageCode a language code
	 * @return its English name, for instance "Swedish" or "English (United States)", or null when the code is not
	 *         a known language
	 */
	public static String getDescription(String languageCode) {
		if (languageCode == null || languageCode.isBlank())
			return null;
		Locale l = Locale.forLanguageTag(languageCode.trim().replace('_', '-'));
		String lang = l.getLanguage();
		if (lang.isEmpty() || !(LANGUAGES.contains(lang) || lang.length() == 3 && !lang.equals(l.getDisplayLanguage(Locale.ENGLISH))))
			return null;
		return l.getDisplayName(Locale.ENGLISH);
	}
}
