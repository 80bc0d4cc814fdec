package com.galvedor;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A language code (e.g. "en", "sv", "en-US" or "pt_BR") with its Java locale. Instances are
 * shared per code.
 */
public final class LocaleInfo {

	private static final ConcurrentHashMap<String, LocaleInfo> INFOS = new ConcurrentHashMap<>();

	/** English, used where texts are not localised. */
	public static final LocaleInfo DEFAULT_LOCALEINFO = getLocaleInfo("en");

	private final String languageCode;
	private final Locale locale;

	private LocaleInfo(String languageCode) {
		this.languageCode = languageCode;
		this.locale = Locale.forLanguageTag(languageCode.replace('_', '-'));
	}

	/** The shared instance of the language code. */
	public static LocaleInfo getLocaleInfo(String languageCode) {
		return INFOS.computeIfAbsent(languageCode, LocaleInfo::new);
	}

	/** The language code as given. */
	public String getLanguageCode() {
		return languageCode;
	}

	/** The Java locale of the code. */
	public Locale getLocale() {
		return locale;
	}

	@Override
	public String toString() {
		return languageCode;
	}
}
