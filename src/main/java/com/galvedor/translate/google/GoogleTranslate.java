/*
 * Client of Google Cloud Translation v2 built on TranslationEngine.request, with the API key
 * passed in the query of every request. translate posts a JSON body holding one text, the target,
 * the format and an optional source, and reads back the first translated text.
 * updateSupportedLanguages fetches the language codes on a virtual thread into the languages
 * field, which getLanguageCode and isLanguageHandled use to map and check codes. Until that list
 * arrives, and after deconfigure, any language passes as long as a key is set.
 */
package com.galvedor.translate.google;

import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationException;
import com.galvedor.virtual.VirtualThreads;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Google Cloud Translation service (REST v2), authorized by an API key.
 */
public class GoogleTranslate implements ITranslator {
	/** System property with the service address; the public service when unset. */
	static final String SERVICE_PROPERTY = "com.galvedor.translate.google.url";

	/** The API key: a key for server apps, which the service may restrict to the IP addresses of the server. */
	protected String serverLockedIP_API_Key;

	/**
	 * Codes the service reported; null until the first successful fetch and after deconfigure. It
	 * is volatile because the fetch thread writes it while queue threads read it.
	 */
	private volatile List<String> languages;

	public GoogleTranslate() {
	}

	/**
	 * The property is read on each call, so a changed address applies to the next request.
	 */
	private static String service() {
		return System.getProperty(SERVICE_PROPERTY, "https://translation.googleapis.com/language/translate/v2");
	}

	private static String key(String key) {
		// Encoding keeps characters such as '&' or '+' in the key from breaking the query.
		return "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
	}

	/**
	 * Asks the service for its languages, which checks the key too.
	 *
	 * @param language the language of the names.
	 */
	public static LanguageInfo[] getLanguages(String serverLockedIP_API_Key, Language language) throws RequestException {
		// A wrong key makes the service answer with an error status, which request turns into a
		// RequestException; this is why the call doubles as a key check.
		String answer = TranslationEngine.request("GET", service() + "/languages" + key(serverLockedIP_API_Key) + "&target=" + language.code, null);
		try {
			JSONArray list = new JSONObject(answer).getJSONObject("data").getJSONArray("languages");
			LanguageInfo[] infos = new LanguageInfo[list.length()];
			for (int i = 0; i < infos.length; i++) {
				JSONObject info = list.getJSONObject(i);
				// A language without a name falls back to its code, but one without a code throws
				// JSONException, reported below as a RequestException.
				infos[i] = new LanguageInfo(info.getString("language"), info.optString("name", info.getString("language")));
			}
			return infos;
		} catch (JSONException e) {
			throw new RequestException("Unexpected language list from Google Translate: " + e.getMessage(), e);
		}
	}

	@Override
	public Translation translate(KString text, String sourceLanguageCode, String targetLanguageCode) throws TranslationException {
		// The field is read once, so a deconfigure on another thread cannot null it between the
		// check and the request.
		String key = serverLockedIP_API_Key;
		if (key == null || key.isEmpty())
			throw new TranslationException(getName() + " has no key");
		// "q" is an array with one text; the "html" format keeps the markup of HTML texts intact.
		JSONObject request = new JSONObject().put("q", new JSONArray().put(text.getRawString())).put("target", targetLanguageCode)
				.put("format", text.isHTML() ? "html" : "text");
		// Without "source" the service detects the language itself.
		if (sourceLanguageCode != null)
			request.put("source", sourceLanguageCode);
		String answer = TranslationEngine.request("POST", service() + key(key), request.toString());
		try {
			// Only the first entry is read, matching the single text sent in "q".
			String translated = new JSONObject(answer).getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
			return new Translation(this, text, translated, sourceLanguageCode, targetLanguageCode, null);
		} catch (JSONException e) {
			throw new RequestException("Unexpected translation from Google Translate: " + e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return "Google Translate";
	}

	@Override
	public String getLanguageCode(String languageCode) {
		List<String> supported = languages;
		// Without a list, "de_CH" becomes "de-CH"; with a list holding "de" but not "de-CH",
		// findLanguage gives "de". Null covers both a language the service lacks and a code that
		// needs no change, as with "en".
		String code = supported == null ? languageCode.replace('_', '-') : TranslationEngine.findLanguage(supported, languageCode);
		return code == null || code.equals(languageCode) ? null : code;
	}

	@Override
	public String getReadyState() {
		// An empty key counts as missing, just as translate treats it.
		return serverLockedIP_API_Key == null || serverLockedIP_API_Key.isEmpty() ? "not configured (no key)" : null;
	}

	@Override
	public void updateSupportedLanguages() {
		String key = serverLockedIP_API_Key;
		if (key != null && !key.isEmpty())
			VirtualThreads.startThread(() -> {
				try {
					List<String> codes = new ArrayList<>();
					for (LanguageInfo info : getLanguages(key, Language.English))
						codes.add(info.langID);
					// The list is replaced only on success, so a failed fetch keeps the previous
					// one.
					languages = codes;
				} catch (RequestException e) {
					ILog.WARNING(GoogleTranslate.class, "Failed reading the languages of Google Translate: " + e.getMessage());
				}
			}, "GoogleTranslateLanguages");
	}

	@Override
	public boolean canTranslate(String sourceLanguage, String targetLanguage) {
		// A null source means detection, so only the target has to be handled.
		return (sourceLanguage == null || isLanguageHandled(sourceLanguage)) && isLanguageHandled(targetLanguage);
	}

	@Override
	public boolean isLanguageHandled(String language) {
		List<String> supported = languages;
		return getReadyState() == null && (supported == null || TranslationEngine.findLanguage(supported, language) != null);
	}

	@Override
	public void deconfigure() {
		// Once deconfigured, translate throws and isLanguageHandled returns false until a key is
		// set again.
		serverLockedIP_API_Key = null;
		languages = null;
	}
}
