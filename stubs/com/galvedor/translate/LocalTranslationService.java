// Stand-in (stubs/): a local service in place of the Google and Microsoft translation web services.
package com.galvedor.translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Google Cloud Translation (REST v2) and Microsoft Translator (REST v3 with its token service) web
 * services, which tests and tries cannot reach: a local HTTP service on this machine that answers the calls the
 * clients GoogleTranslate and AzureCognitiveServices make. It cannot translate: a text comes back marked with the
 * target language ("[fr] Hello"). One key is valid for both services. {@link #setProperties()} points the clients at
 * it. By hand: {@code java com.galvedor.translate.LocalTranslationService [key [port]]} prints the JVM options to
 * start the IDE with.
 */
public class LocalTranslationService implements AutoCloseable {
	static final String[] LANGUAGES = { "de", "en", "es", "fr", "sv" };

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String key;

	public LocalTranslationService(String key, int port) throws IOException {
		this.key = key;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The JVM options that point the clients at this service. */
	public Map<String, String> getProperties() {
		return Map.of("com.galvedor.translate.google.url", getAddress() + "/language/translate/v2", "com.galvedor.translate.microsoft.url", getAddress(),
				"com.galvedor.translate.microsoft.tokenUrl", getAddress() + "/sts/v1.0/issueToken");
	}

	public void setProperties() {
		getProperties().forEach(System::setProperty);
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			answer(exchange);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String msKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
			switch (method + ' ' + path) {
			case "GET /language/translate/v2/languages" -> {
				// Without a target parameter, Google's languages call returns codes only; this
				// stub always adds names, in English when no target is given, and offers just the
				// five LANGUAGES codes.
				if (!key.equals(query.get("key")))
					googleKeyError(exchange);
				else {
					JSONArray list = new JSONArray();
					for (String code : LANGUAGES)
						list.put(new JSONObject().put("language", code).put("name", name(code, query.get("target"))));
					send(exchange, 200, new JSONObject().put("data", new JSONObject().put("languages", list)).toString());
				}
			}
			case "POST /language/translate/v2" -> {
				JSONObject request = new JSONObject(body);
				String target = request.optString("target");
				if (!key.equals(query.get("key")))
					googleKeyError(exchange);
				else if (!supported(target))
					send(exchange, 400, error(400, "Invalid Value"));
				else {
					// Google adds detectedSourceLanguage when no source is sent; this stub returns
					// translatedText alone and ignores source and format.
					JSONArray texts = request.optJSONArray("q") != null ? request.getJSONArray("q") : new JSONArray().put(request.getString("q")), out = new JSONArray();
					for (int i = 0; i < texts.length(); i++)
						out.put(new JSONObject().put("translatedText", mark(target, texts.getString(i))));
					send(exchange, 200, new JSONObject().put("data", new JSONObject().put("translations", out)).toString());
				}
			}
			// Unlike Microsoft's token service, this stub does not issue a JWT, and the /translate
			// case below never reads a token: only the subscription key header authorizes there.
			case "POST /sts/v1.0/issueToken" -> {
				if (key.equals(msKey))
					send(exchange, 200, "local-token-" + Long.toHexString(System.nanoTime()));
				else
					send(exchange, 401, error(401, "Access denied due to invalid subscription key or wrong API endpoint."));
			}
			case "GET /languages" -> {
				JSONObject list = new JSONObject();
				for (String code : LANGUAGES)
					list.put(code, new JSONObject().put("name", name(code, "en")).put("nativeName", name(code, code)).put("dir", "ltr"));
				send(exchange, 200, new JSONObject().put("translation", list).toString());
			}
			// Microsoft requires api-version=3.0 and accepts several to parameters; this stub
			// ignores api-version, reads a single to (the last one when it is repeated, since
			// query keeps the last pair) and returns no detectedLanguage.
			case "POST /translate" -> {
				String target = query.get("to");
				if (!key.equals(msKey))
					send(exchange, 401, error(401000, "The request is not authorized because credentials are missing or invalid."));
				else if (!supported(target))
					send(exchange, 400, error(400036, "The target language is not valid."));
				else {
					JSONArray texts = new JSONArray(body), out = new JSONArray();
					for (int i = 0; i < texts.length(); i++)
						out.put(new JSONObject().put("translations",
								new JSONArray().put(new JSONObject().put("text", mark(target, texts.getJSONObject(i).getString("Text"))).put("to", target))));
					send(exchange, 200, out.toString());
				}
			}
			default -> send(exchange, 404, error(404, "Not found: " + method + ' ' + path));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error(400, "Bad request: " + e.getMessage()));
		}
	}

	private static String mark(String target, String text) {
		return '[' + target + "] " + text;
	}

	private static boolean supported(String code) {
		for (String language : LANGUAGES)
			if (language.equals(code))
				return true;
		return false;
	}

	private static String name(String code, String in) {
		return Locale.forLanguageTag(code).getDisplayLanguage(Locale.forLanguageTag(in == null ? "en" : in));
	}

	private static void googleKeyError(HttpExchange exchange) throws IOException {
		send(exchange, 400, error(400, "API key not valid. Please pass a valid API key."));
	}

	private static String error(int code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	private static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		LocalTranslationService service = new LocalTranslationService(args.length > 0 ? args[0] : "local-key", args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Local translation service on " + service.getAddress() + ", key \"" + service.key + "\". Start the IDE with:");
		service.getProperties().forEach((name, value) -> System.out.print(" -D" + name + '=' + value));
		System.out.println();
	}
}
