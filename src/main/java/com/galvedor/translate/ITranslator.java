package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * A translation service client.
 */
public interface ITranslator {
	/**
	 * Translates one text with a request to the service.
	 *
	 * @param sourceLanguageCode the translator's code of the text's language, null to let the service detect it.
	 * @param targetLanguageCode the translator's code of the language to translate to.
	 */
	Translation translate(KString text, String sourceLanguageCode, String targetLanguageCode) throws TranslationException;

	/** The name shown to the user. */
	String getName();

	/** The translator's own code for a language code, or null when the code is used as it is. */
	String getLanguageCode(String languageCode);

	/** Null when ready to translate, else why not. */
	String getReadyState();

	/** Fetches the supported languages from the service in the background. */
	void updateSupportedLanguages();

	/** Whether the translator is ready and supports both languages (a null source is detected by the service). */
	boolean canTranslate(String sourceLanguage, String targetLanguage);

	/** Whether the translator is ready and supports the language. */
	boolean isLanguageHandled(String language);

	/** Forgets the key and the supported languages. */
	void deconfigure();
}
