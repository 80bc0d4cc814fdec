/*
 * Replaces job scheduling with a flag tests can check, and lets the test drain the queue on its
 * own thread with runJob. The size of each batch is recorded for assertions. A failed translation
 * is still completed, so every receiver gets a result.
 */
package com.galvedor.translate;

import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A queue whose job the test runs itself: batch after batch, each translated in parallel as the editor's queue does. */
public class TestQueue extends TranslationQueue {
	public boolean scheduled;
	public final List<Integer> batchSizes = new ArrayList<>();

	public TestQueue(String sourceLanguageCode, String targetLanguageCode, ITranslator translator) {
		super(sourceLanguageCode, targetLanguageCode, translator);
	}

	@Override
	protected void scheduleJobInstance() {
		scheduled = true;
	}

	@Override
	protected void clearJobInstance() {
		scheduled = false;
	}

	@Override
	protected void cancelJob() {
		scheduled = false;
	}

	public void runJob() {
		for (KString[] batch; (batch = getAll()) != null;) {
			batchSizes.add(batch.length);
			// Closing the executor at the end of the try waits for each task, so one batch
			// finishes before getAll is asked for the next.
			try (ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor()) {
				for (KString text : batch)
					pool.submit(() -> {
						Translation translation;
						try {
							translation = translator.translate(text, sourceLanguageCode, targetLanguageCode);
						} catch (TranslationException e) {
							translation = new Translation(translator, text, text.getRawString(), sourceLanguageCode, targetLanguageCode, e);
						}
						onCompleted(text, translation);
					});
			}
		}
	}
}
