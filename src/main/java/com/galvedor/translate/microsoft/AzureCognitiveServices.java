/*
 * Client of Microsoft Translator v3 built on TranslationEngine.request, with the subscription key
 * sent in the Ocp-Apim-Subscription-Key header. setSubscriptionKey validates the key before
 * storing it. translate posts a JSON array with one {"Text"} object, puts the target, text type
 * and optional source in the query, and reads the first translation of the first result.
 * getLanguages first trades the key for a bearer token at the token service and then reads the
 * language list with that token. updateSupportedLanguages runs getLanguages on a virtual thread,
 * and the resulting list drives getLanguageCode and isLanguageHandled; while it is unset, every
 * language is accepted.
 */
package com.galvedor.translate.microsoft;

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
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Microsoft Translator of Azure Cognitive Services (REST v3), authorized by a subscription key.
 */
public class AzureCognitiveServices implements ITranslator {
	/** System properties with the service addresses; the public services when unset. */
	static final String SERVICE_PROPERTY = "com.galvedor.translate.microsoft.url", TOKEN_SERVICE_PROPERTY = "com.galvedor.translate.microsoft.tokenUrl";

	/**
	 * Null means unconfigured; the setter never stores an empty key, so the other methods test
	 * only for null. It is volatile because it is read on queue and background threads.
	 */
	private volatile String subscriptionKey;
	private volatile List<String> languages;

	public AzureCognitiveServices() {
	}

	private static String service() {
		// Read per call, so a changed system property takes effect on the next request.
		return System.getProperty(SERVICE_PROPERTY, "https://api.cognitive.microsofttranslator.com");
	}

	/**
	 * @throws IllegalArgumentException when the key is empty or holds characters that a request header cannot carry.
	 */
	public void setSubscriptionKey(String subscriptionKey) throws IllegalArgumentException {
		if (subscriptionKey == null || subscriptionKey.isEmpty())
			throw new IllegalArgumentException("no subscription key");
		// Only the printable ASCII range 0x21–0x7e is allowed, so "ab c" is rejected for its
		// space, as are control and non-ASCII characters.
		if (!subscriptionKey.matches("[\\x21-\\x7e]+"))
			throw new IllegalArgumentException("the subscription key holds characters that a key cannot have");
		this.subscriptionKey = subscriptionKey;
	}

	/**
	 * Checks the key with the authentication service (which issues an access token for it), then asks the translator
	 * for its languages.
	 *
	 * @return the language codes.
	 */
	public String[] getLanguages() throws RequestException {
		// A local copy keeps both requests on the same key even if it changes meanwhile.
		String key = subscriptionKey;
		if (key == null)
			throw new RequestException("No subscription key");
		// The empty but non-null body makes request send a POST with zero bytes; the answer's text
		// is the token itself.
		String token = TranslationEngine.request("POST", System.getProperty(TOKEN_SERVICE_PROPERTY, "https://api.cognitive.microsoft.com/sts/v1.0/issueToken"),
				"", "Ocp-Apim-Subscription-Key", key);
		// trim drops any whitespace or line break around the token before it goes into the
		// Authorization header.
		String answer = TranslationEngine.request("GET", service() + "/languages?api-version=3.0&scope=translation", null, "Authorization", "Bearer " + token.trim());
		try {
			// The keys of the "translation" object are the language codes; they are sorted to give
			// a stable order.
			return new JSONObject(answer).getJSONObject("translation").keySet().stream().sorted().toArray(String[]::new);
		} catch (JSONException e) {
			throw new RequestException("Unexpected language list from Microsoft Translator: " + e.getMessage(), e);
		}
	}

	@Override
	public Translation translate(KString text, String sourceLanguageCode, String targetLanguageCode) throws TranslationException {
		String key = subscriptionKey;
		if (key == null)
			throw new TranslationException(getName() + " has no subscription key");
		// Both codes are URL-encoded into the query; "html" makes the service leave markup
		// untouched, "plain" treats the text as is.
		String address = service() + "/translate?api-version=3.0&to=" + URLEncoder.encode(targetLanguageCode, StandardCharsets.UTF_8) + "&textType="
				+ (text.isHTML() ? "html" : "plain") + (sourceLanguageCode == null ? "" : "&from=" + URLEncoder.encode(sourceLanguageCode, StandardCharsets.UTF_8));
		// The body is an array because the service takes several texts; here it is always exactly
		// one.
		String answer = TranslationEngine.request("POST", address, new JSONArray().put(new JSONObject().put("Text", text.getRawString())).toString(),
				"Ocp-Apim-Subscription-Key", key);
		try {
			// The answer has one entry per sent text, and each entry has one translation per
			// target; with one of each, index 0 is the only value.
			String translated = new JSONArray(answer).getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
			return new Translation(this, text, translated, sourceLanguageCode, targetLanguageCode, null);
		} catch (JSONException e) {
			throw new RequestException("Unexpected translation from Microsoft Translator: " + e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return "Microsoft Translator";
	}

	@Override
	public String getLanguageCode(String languageCode) {
		List<String> supported = languages;
		// Same mapping as the Google client: a list holding "pt" but not "pt-BR" maps "pt_BR" to
		// "pt", and an unchanged or unsupported code gives null.
		String code = supported == null ? languageCode.replace('_', '-') : TranslationEngine.findLanguage(supported, languageCode);
		return code == null || code.equals(languageCode) ? null : code;
	}

	@Override
	public String getReadyState() {
		return subscriptionKey == null ? "not configured (no subscription key)" : null;
	}

	@Override
	public void updateSupportedLanguages() {
		// No thread is started without a key; on failure the warning is logged and the previous
		// list stays.
		if (subscriptionKey != null)
			VirtualThreads.startThread(() -> {
				try {
					// Arrays.asList wraps the returned array as a fixed-size list, which is only
					// read afterwards.
					languages = Arrays.asList(getLanguages());
				} catch (RequestException e) {
					ILog.WARNING(AzureCognitiveServices.class, "Failed reading the languages of Microsoft Translator: " + e.getMessage());
				}
			}, "AzureLanguages");
	}

	@Override
	public boolean canTranslate(String sourceLanguage, String targetLanguage) {
		// A null source means the service detects it, so only the target is checked then.
		return (sourceLanguage == null || isLanguageHandled(sourceLanguage)) && isLanguageHandled(targetLanguage);
	}

	@Override
	public boolean isLanguageHandled(String language) {
		List<String> supported = languages;
		// Without a key nothing is handled; with a key but no list yet, everything is.
		return subscriptionKey != null && (supported == null || TranslationEngine.findLanguage(supported, language) != null);
	}

	@Override
	public void deconfigure() {
		// Both are cleared, so translate and getLanguages then fail until setSubscriptionKey is
		// called again.
		subscriptionKey = null;
		languages = null;
	}
}
