package com.galvedor.translate;

import com.galvedor.text.KString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates texts in the background: one {@link TranslationQueue} per language pair, fed to the translator that a
 * subclass chooses for the pair. The subclass also gives the proxy of the service connections.
 */
public abstract class TranslationEngine {
	private static volatile TranslationEngine instance;

	private final Map<String, TranslationQueue> queues = new LinkedHashMap<>();

	/**
	 * @param setInstance makes this engine the one {@link #getInstance()} returns.
	 */
	protected TranslationEngine(boolean setInstance) {
		if (setInstance)
			instance = this;
	}

	/** The engine in use, null before one is created. */
	public static TranslationEngine getInstance() {
		return instance;
	}

	/** Creates the queue of a language pair for the translator chosen for it. */
	protected abstract TranslationQueue newTranslationQueue(String sourceLanguage, String targetLanguage, ITranslator translator);

	/** The translator for a language pair, null when none can translate it. */
	public abstract ITranslator getTranslator(String sourceLanguage, String targetLanguage);

	public abstract boolean isLanguageHandled(String language);

	/** The proxy of a connection to the URL; {@link Proxy#NO_PROXY} for a direct one. */
	public abstract Proxy getProxy(URL url);

	/** Adds what the proxy needs (such as its authorization) to a connection. */
	public abstract void configureProxy(HttpURLConnection connection);

	/**
	 * Queues a text for translation; the receiver gets the {@link Translation} in the background.
	 *
	 * @param sourceLanguage the text's language, null to let the service detect it.
	 * @return false when no translator can translate the pair.
	 */
	public boolean translate(KString text, String sourceLanguage, String targetLanguage, Consumer<Translation> receiver) {
		TranslationQueue queue;
		synchronized (queues) {
			String pair = sourceLanguage + '>' + targetLanguage;
			queue = queues.get(pair);
			if (queue == null || queue.isCanceled()) {
				ITranslator translator = getTranslator(sourceLanguage, targetLanguage);
				if (translator == null)
					return false;
				queues.put(pair, queue = newTranslationQueue(sourceLanguage, targetLanguage, translator));
			}
		}
		return queue.add(text, receiver);
	}

	/** A copy of the queues of all language pairs. */
	public Collection<TranslationQueue> getQueues() {
		synchronized (queues) {
			return new ArrayList<>(queues.values());
		}
	}

	/** Forgets the queues, so the next texts go to new queues with the translators chosen then; old queues finish. */
	public void clearLanguageQueue() {
		synchronized (queues) {
			queues.clear();
		}
	}

	/**
	 * Sends a request to a translation service, through the proxy of the engine in use (without an engine, the JDK's
	 * default proxy selector).
	 *
	 * @param body a JSON body, or null for none.
	 * @param headers names and values of request headers, in pairs.
	 * @return the answer's text.
	 * @throws RequestException on no connection or an error status, with the service's error message when it gives one.
	 */
	public static String request(String method, String address, String body, String... headers) throws RequestException {
		try {
			URL url = URI.create(address).toURL();
			TranslationEngine engine = instance;
			Proxy proxy = engine == null ? null : engine.getProxy(url);
			HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			if (engine != null)
				engine.configureProxy(connection);
			connection.setConnectTimeout(15_000);
			connection.setReadTimeout(60_000);
			connection.setRequestMethod(method);
			for (int i = 0; i + 1 < headers.length; i += 2)
				connection.setRequestProperty(headers[i], headers[i + 1]);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			String answer = "";
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null)
					answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (status >= 400)
				throw new RequestException(errorMessage(answer, connection.getResponseMessage()) + " (HTTP " + status + ")");
			return answer;
		} catch (IOException | IllegalArgumentException e) {
			throw new RequestException("Request to " + address.replaceAll("\\?.*", "") + " failed: " + e, e);
		}
	}

	/** The message of a JSON error answer {"error":{"message":...}}, as both services give it. */
	private static String errorMessage(String answer, String statusMessage) {
		try {
			return new JSONObject(answer).getJSONObject("error").getString("message");
		} catch (JSONException e) {
			return statusMessage != null ? statusMessage : "Request failed";
		}
	}

	/**
	 * The service's code for a language code ("de_CH" and "de-CH" alike): the same code, else that of its primary
	 * language.
	 *
	 * @return null when the service lacks the language.
	 */
	public static String findLanguage(Collection<String> languages, String code) {
		String tag = code.replace('_', '-'), primary = tag.replaceAll("-.*", ""), found = null;
		for (String language : languages)
			if (language.equalsIgnoreCase(tag))
				return language;
			else if (language.equalsIgnoreCase(primary))
				found = language;
		return found;
	}
}
