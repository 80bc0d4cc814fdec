/*
 * Runs a Worker on its own thread. The start callback runs first, then queued tasks run in the
 * order they were posted, and a throwing task does not stop the queue. Each WorkerTask receives a
 * value carried over from the previous WorkerTask, and a dispose called from inside a task ends
 * process.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WorkerTest {

	@Test
	void startCallbackThenTasksInOrderUntilDisposed() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		CountDownLatch started = new CountDownLatch(1);
		Worker w = new Worker(() -> {
			log.add("started");
			started.countDown();
		});
		// This is posted before process runs, yet it is logged after the start callback.
		w.post(() -> log.add("posted before start"));
		Thread t = new Thread(w::process);
		t.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		w.post(() -> {
			throw new IllegalStateException("failing task is logged");
		});
		w.post(new WorkerTask<String, String, Object>("b") {
			@Override
			public String execute(String input, Object lastInput) {
				// Here lastInput is null even though plain tasks ran before it. The next task
				// receives "b", carried over from this one.
				log.add(input + " after " + lastInput);
				return input;
			}
		});
		w.post(new WorkerTask<Object, Object, String>() {
			@Override
			public Object execute(Object input, String lastInput) {
				log.add("c after " + lastInput);
				w.dispose();
				return null;
			}
		});
		t.join(5000);
		assertEquals(List.of("started", "posted before start", "b after null", "c after b"), log);
		// After dispose the post adds nothing, so the log keeps its four entries.
		w.post(() -> log.add("after dispose"));
		assertEquals(4, log.size());
	}
}
