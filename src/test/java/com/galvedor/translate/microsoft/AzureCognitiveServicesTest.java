/*
 * Tests AzureCognitiveServices against a LocalTranslationService started once for the class with
 * key test-key. The service publishes its settings as system properties, which stop clears before
 * closing it. Tests cover the language list and key checks, code mapping, batching of HTML texts
 * through TestQueue, and error responses turned into exceptions.
 */
package com.galvedor.translate.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class AzureCognitiveServicesTest {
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

	private static AzureCognitiveServices client(String key) {
		AzureCognitiveServices azure = new AzureCognitiveServices();
		// setSubscriptionKey validates at once: an empty key or one containing a space throws
		// IllegalArgumentException.
		azure.setSubscriptionKey(key);
		return azure;
	}

	@Test
	void languagesCheckTheKeyAndMapLanguageCodes() throws Exception {
		// getLanguages returns plain language codes, and a wrong key fails with Access denied.
		assertTrue(Arrays.asList(client("test-key").getLanguages()).contains("sv"));
		RequestException e = assertThrows(RequestException.class, () -> client("wrong").getLanguages());
		assertTrue(e.getMessage().contains("Access denied"), e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> client(""));
		assertThrows(IllegalArgumentException.class, () -> client("two words"));

		AzureCognitiveServices azure = client("test-key");
		azure.updateSupportedLanguages();
		// The update runs in the background, so the loop waits up to 5 seconds while ja is still
		// handled.
		for (long end = System.currentTimeMillis() + 5000; azure.isLanguageHandled("ja") && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertFalse(azure.canTranslate("en", "ja"));
		assertTrue(azure.canTranslate("en", "fr"));
		// A regional code such as fr-CA maps to its base code fr.
		assertEquals("fr", azure.getLanguageCode("fr-CA"));
		azure.deconfigure();
		assertFalse(azure.isLanguageHandled("fr"));
	}

	@Test
	void batchIsTranslatedThroughTheQueue() throws Exception {
		// The source is null and the texts are unparsed trusted HTML; each comes back with its
		// markup intact behind the target prefix.
		TestQueue queue = new TestQueue(null, "de", client("test-key"));
		Map<String, Translation> results = new ConcurrentHashMap<>();
		for (int i = 0; i < 130; i++) {
			String raw = "<b>text " + i + "</b>";
			queue.add(KString.newTrustedUnparsedHTMLKString(raw), t -> results.put(raw, t));
		}
		queue.runJob();
		assertEquals(130, results.size());
		results.forEach((raw, t) -> {
			assertNull(t.error);
			assertEquals("[de] " + raw, t.text);
		});
	}

	@Test
	void errorStatusBecomesTheException() throws Exception {
		KString text = new KString(KString.Type.PLAIN, "Hello", false);
		TranslationException e = assertThrows(RequestException.class, () -> client("wrong").translate(text, "en", "fr"));
		// A wrong key gives HTTP 401, and an unknown target gives its own message. A client whose
		// key was never set throws a TranslationException.
		assertTrue(e.getMessage().contains("not authorized") && e.getMessage().contains("HTTP 401"), e.getMessage());
		e = assertThrows(RequestException.class, () -> client("test-key").translate(text, "en", "xx"));
		assertTrue(e.getMessage().contains("target language is not valid"), e.getMessage());
		assertThrows(TranslationException.class, () -> new AzureCognitiveServices().translate(text, "en", "fr"));
	}
}
