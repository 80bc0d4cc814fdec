package com.galvedor.translate;

import com.galvedor.ILog;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The texts waiting for translation from one language to another by one translator. A subclass runs the job that
 * takes them in batches ({@link #getAll()}) or one at a time ({@link #processQueuedElement()}) and hands each result to
 * {@link #onCompleted(KString, Translation)}, which delivers it to the receivers of the text.
 */
public abstract class TranslationQueue {
	/** The most texts handed out at a time by {@link #getAll()}. */
	static final int BATCH_SIZE = 128;

	protected final String sourceLanguageCode, targetLanguageCode;
	protected final String sourceLanguageDescription, targetLanguageDescription;
	protected final ITranslator translator;

	private final Map<KString, List<Consumer<Translation>>> queued = new LinkedHashMap<>(), running = new HashMap<>();
	private volatile boolean canceled;

	/**
	 * @param sourceLanguageCode the translator's code of the source language, null to let the service detect it.
	 */
	protected TranslationQueue(String sourceLanguageCode, String targetLanguageCode, ITranslator translator) {
		this.sourceLanguageCode = sourceLanguageCode;
		this.targetLanguageCode = targetLanguageCode;
		this.translator = translator;
		sourceLanguageDescription = sourceLanguageCode == null ? "the detected language" : describe(sourceLanguageCode);
		targetLanguageDescription = describe(targetLanguageCode);
	}

	private static String describe(String code) {
		String name = Locale.forLanguageTag(code.replace('_', '-')).getDisplayName(Locale.ENGLISH);
		return name.isEmpty() ? code : name;
	}

	/** Starts the job that empties the queue unless one runs. */
	protected abstract void scheduleJobInstance();

	/** Forgets the job: called when it finds the queue empty, so the next text starts a new one. */
	protected abstract void clearJobInstance();

	/** Stops the job. */
	protected abstract void cancelJob();

	/**
	 * Queues a text; the receiver gets its translation (or failure) on the job's thread. A text already waiting or
	 * being translated is translated once for all its receivers.
	 *
	 * @return false when the queue is deconfigured.
	 */
	public synchronized boolean add(KString text, Consumer<Translation> receiver) {
		if (canceled)
			return false;
		List<Consumer<Translation>> receivers = running.get(text);
		if (receivers == null)
			receivers = queued.computeIfAbsent(text, t -> new ArrayList<>());
		receivers.add(receiver);
		scheduleJobInstance();
		return true;
	}

	public synchronized int getQueueElementCount() {
		return queued.size();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Takes the next batch of at most 128 texts off the queue.
	 *
	 * @return null when the queue is empty (the job then ends).
	 */
	protected KString[] getAll() {
		return take(BATCH_SIZE);
	}

	private synchronized KString[] take(int max) {
		if (queued.isEmpty()) {
			clearJobInstance();
			return null;
		}
		KString[] texts = new KString[Math.min(max, queued.size())];
		Iterator<Map.Entry<KString, List<Consumer<Translation>>>> it = queued.entrySet().iterator();
		for (int i = 0; i < texts.length; i++) {
			Map.Entry<KString, List<Consumer<Translation>>> entry = it.next();
			it.remove();
			running.put(texts[i] = entry.getKey(), entry.getValue());
		}
		return texts;
	}

	/**
	 * Translates the next text of the queue and completes it.
	 *
	 * @return false when the queue is empty (the job then ends).
	 */
	protected boolean processQueuedElement() {
		KString[] next = take(1);
		if (next == null)
			return false;
		KString text = next[0];
		Translation translation;
		try {
			translation = translator.translate(text, sourceLanguageCode, targetLanguageCode);
		} catch (Exception e) {
			ILog.WARNING(getClass(), translator.getName() + " failed: " + e.getMessage());
			translation = new Translation(translator, text, text.getRawString(), sourceLanguageCode, targetLanguageCode, e);
		}
		onCompleted(text, translation);
		return true;
	}

	/** Delivers a translation (or failure) to the receivers of its text. */
	protected void onCompleted(KString translatable, Translation translation) {
		List<Consumer<Translation>> receivers;
		synchronized (this) {
			receivers = running.remove(translatable);
		}
		if (receivers != null)
			for (Consumer<Translation> receiver : receivers)
				try {
					receiver.accept(translation);
				} catch (RuntimeException e) {
					ILog.WARNING(getClass(), "Failed delivering a translation", e);
				}
	}

	/** Stops the queue: the job ends, waiting texts are dropped, texts in translation still complete. */
	public void deconfigure() {
		canceled = true;
		cancelJob();
		synchronized (this) {
			queued.clear();
		}
	}
}
