/*
 * Tests GoogleTranslate against a LocalTranslationService started once for the class with key
 * test-key. The service publishes its settings as system properties, and stop clears them and
 * closes it. Tests cover language lists with key checks, code mapping, batching through TestQueue,
 * and error responses turned into exceptions.
 */
package com.galvedor.translate.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.text.KString;
import com.galvedor.translate.LocalTranslationService;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.TestQueue;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GoogleTranslateTest {
	private static LocalTranslationService service;

	@BeforeAll
	static void start() throws Exception {
		service = new LocalTranslationService("test-key", 0);
		service.setProperties();
	}

	@AfterAll
	static void stop() {
		// Clears each system property the service set, so later test classes see none of them.
		service.getProperties().keySet().forEach(System::clearProperty);
		service.close();
	}

	private static GoogleTranslate client(String key) {
		GoogleTranslate google = new GoogleTranslate();
		google.serverLockedIP_API_Key = key;
		return google;
	}

	@Test
	void languagesCheckTheKeyAndMapLanguageCodes() throws Exception {
		// getLanguages names each language in the given display language, here German for de.
		LanguageInfo[] languages = GoogleTranslate.getLanguages("test-key", Language.English);
		assertTrue(Arrays.stream(languages).anyMatch(info -> info.langID.equals("de") && info.name.equals("German")));
		RequestException e = assertThrows(RequestException.class, () -> GoogleTranslate.getLanguages("wrong", Language.English));
		assertTrue(e.getMessage().contains("API key not valid"), e.getMessage());

		GoogleTranslate google = client("test-key");
		// The update finishes in the background, so the loop waits up to 5 seconds while ja still
		// counts as handled.
		google.updateSupportedLanguages();
		for (long end = System.currentTimeMillis() + 5000; google.isLanguageHandled("ja") && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertFalse(google.isLanguageHandled("ja"));
		// A null source is accepted when the target is supported.
		assertTrue(google.canTranslate(null, "sv"));
		// A regional code maps to its base code, and a code that is already a base code gives
		// null.
		assertEquals("de", google.getLanguageCode("de_CH"));
		assertNull(google.getLanguageCode("de"));
		// After deconfigure a ready state is reported and no language is handled.
		google.deconfigure();
		assertNotNull(google.getReadyState());
		assertFalse(google.isLanguageHandled("de"));
	}

	@Test
	void batchIsTranslatedThroughTheQueue() throws Exception {
		TestQueue queue = new TestQueue("en", "fr", client("test-key"));
		Map<String, Translation> results = new ConcurrentHashMap<>();
		// 130 texts run as batches of 128 and 2, and each result carries the target prefix the
		// local service adds.
		for (int i = 0; i < 130; i++) {
			String raw = "text " + i;
			queue.add(new KString(KString.Type.PLAIN, raw, false), t -> results.put(raw, t));
		}
		queue.runJob();
		assertEquals(130, results.size());
		results.forEach((raw, t) -> {
			assertNull(t.error);
			assertEquals("[fr] " + raw, t.text);
		});
	}

	@Test
	void errorStatusBecomesTheException() throws Exception {
		KString text = new KString(KString.Type.PLAIN, "Hello", false);
		TranslationException e = assertThrows(RequestException.class, () -> client("wrong").translate(text, "en", "fr"));
		assertTrue(e.getMessage().contains("API key not valid"), e.getMessage());
		// An unsupported target gives a RequestException naming HTTP 400. With no key a
		// TranslationException is thrown.
		e = assertThrows(RequestException.class, () -> client("test-key").translate(text, "en", "xx"));
		assertTrue(e.getMessage().contains("HTTP 400"), e.getMessage());
		assertThrows(TranslationException.class, () -> client(null).translate(text, "en", "fr"));
	}
}
