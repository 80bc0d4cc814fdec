package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * The result of translating one text: the translated raw string, or on failure the source's raw string and the error.
 */
public class Translation {
	/** The translator that made (or failed) the translation. */
	public final ITranslator translator;
	/** The text that was translated. */
	public final KString source;
	/** The translated raw string; the source's raw string when the translation failed. */
	public final String text;
	/** The language codes of the translator; the source code is null when the service detected the language. */
	public final String sourceLanguageCode, targetLanguageCode;
	/** The failure, null on success. */
	public final Throwable error;

	public Translation(ITranslator translator, KString source, String text, String sourceLanguageCode, String targetLanguageCode, Throwable error) {
		this.translator = translator;
		this.source = source;
		this.text = text;
		this.sourceLanguageCode = sourceLanguageCode;
		this.targetLanguageCode = targetLanguageCode;
		this.error = error;
	}
}
