/*
 * Tests TranslationQueue through TestQueue, using a translator that prefixes the target code. Also
 * tests how TranslationEngine keeps one queue per language pair and replaces it. Results arrive on
 * pool threads, so the maps written there are concurrent.
 */
package com.galvedor.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.text.KString;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class TranslationQueueTest {
	/** Marks texts with the target language; fails on "fail" and handles only "de" and "fr". */
	static class MarkingTranslator implements ITranslator {
		final List<String> translated = new ArrayList<>();

		@Override
		public synchronized Translation translate(KString text, String source, String target) throws TranslationException {
			translated.add(text.getRawString());
			if (text.getRawString().equals("fail"))
				throw new TranslationException("cannot");
			return new Translation(this, text, target + ':' + text.getRawString(), source, target, null);
		}

		@Override public String getName() { return "Marking"; }
		@Override public String getLanguageCode(String code) { return null; }
		@Override public String getReadyState() { return null; }
		@Override public void updateSupportedLanguages() {}
		@Override public boolean canTranslate(String source, String target) { return isLanguageHandled(target); }
		@Override public boolean isLanguageHandled(String language) { return language.equals("de") || language.equals("fr"); }
		@Override public void deconfigure() {}
	}

	static KString text(String raw) throws Exception {
		return new KString(KString.Type.PLAIN, raw, false);
	}

	@Test
	void queueDeliversEachResultToTheReceiversOfItsText() throws Exception {
		MarkingTranslator translator = new MarkingTranslator();
		TestQueue queue = new TestQueue("en", "de", translator);
		Map<KString, Translation> results = new ConcurrentHashMap<>();
		List<KString> texts = new ArrayList<>();
		for (int i = 0; i < 130; i++) {
			KString text = text("text " + i);
			texts.add(text);
			// add returns true while the queue takes texts, and adding schedules the job, as the
			// scheduled check below shows.
			assertTrue(queue.add(text, t -> results.put(text, t)));
		}
		KString shared = texts.get(5), failing = text("fail");
		List<Translation> second = new ArrayList<>();
		// A second receiver for an already queued text joins the same entry, so the count stays
		// 131: 130 texts plus 'fail'.
		queue.add(shared, second::add);
		queue.add(failing, t -> results.put(failing, t));
		assertTrue(queue.scheduled);
		assertEquals(131, queue.getQueueElementCount());

		queue.runJob();
		// 131 queued texts give one full batch of 128 and a rest of 3.
		assertEquals(List.of(128, 3), queue.batchSizes, "batches of 128 texts");
		assertFalse(queue.scheduled, "an empty queue lets the next text start a new job");
		// The translator saw 131 texts, so the duplicate was translated once and the same result
		// object went to both receivers.
		assertEquals(131, translator.translated.size(), "a text queued twice is translated once");
		for (KString text : texts)
			assertEquals("de:" + text.getRawString(), results.get(text).text);
		assertSame(results.get(shared), second.get(0));
		Translation failed = results.get(failing);
		// TestQueue's catch returns the failing text as its raw string together with the
		// exception.
		assertEquals("fail", failed.text);
		assertInstanceOf(TranslationException.class, failed.error);

		queue.deconfigure();
		assertTrue(queue.isCanceled());
		assertFalse(queue.add(text("late"), t -> {}), "a deconfigured queue takes no texts");
	}

	@Test
	void engineKeepsOneQueuePerLanguagePair() throws Exception {
		MarkingTranslator translator = new MarkingTranslator();
		List<TestQueue> made = new ArrayList<>();
		// Constructing the engine makes it the instance getInstance returns. newTranslationQueue
		// is overridden to collect TestQueues so the test can count and run them.
		TranslationEngine engine = new TranslationEngine(true) {
			@Override
			protected TranslationQueue newTranslationQueue(String source, String target, ITranslator t) {
				TestQueue queue = new TestQueue(source, target, t);
				made.add(queue);
				return queue;
			}
			@Override public ITranslator getTranslator(String source, String target) { return translator.canTranslate(source, target) ? translator : null; }
			@Override public boolean isLanguageHandled(String language) { return translator.isLanguageHandled(language); }
			@Override public Proxy getProxy(URL url) { return Proxy.NO_PROXY; }
			@Override public void configureProxy(HttpURLConnection connection) {}
		};
		assertSame(engine, TranslationEngine.getInstance());
		List<Translation> results = new ArrayList<>();
		// en to de twice shares one queue, and a null source to fr makes a second. en to sv has no
		// translator, so translate returns false and makes no queue.
		assertTrue(engine.translate(text("a"), "en", "de", results::add));
		assertTrue(engine.translate(text("b"), "en", "de", results::add));
		assertTrue(engine.translate(text("c"), null, "fr", results::add));
		assertFalse(engine.translate(text("d"), "en", "sv", results::add), "no translator for the pair");
		assertEquals(2, made.size());
		assertEquals(2, made.get(0).getQueueElementCount());
		// Only the fr queue is run, so the first result is fr:c with its null source kept.
		made.get(1).runJob();
		assertEquals("fr:c", results.get(0).text);
		assertNull(results.get(0).sourceLanguageCode);

		made.get(0).deconfigure();
		// A deconfigured queue is not reused, so the next en to de text gets a new, third queue.
		assertTrue(engine.translate(text("e"), "en", "de", results::add));
		assertEquals(3, made.size(), "a deconfigured queue is replaced");
		// clearLanguageQueue drops every queue.
		engine.clearLanguageQueue();
		assertTrue(engine.getQueues().isEmpty());
	}
}
