package com.zaltenex.testrunner;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Test report lines go to stdout and, with -Dtests.report=FILE, to that file (which the CI script prints);
 * screenshots of failures go to the folder screenshots/ next to it.
 */
final class Report {
	private static final String REPORT = System.getProperty("tests.report");
	private static final PrintWriter FILE = open(REPORT);

	private Report() {
	}

	private static PrintWriter open(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			Path p = Path.of(path);
			if (p.getParent() != null) {
				Files.createDirectories(p.getParent());
			}
			return new PrintWriter(Files.newBufferedWriter(p, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING), true);
		} catch (IOException e) {
			System.err.println("[junit] cannot write " + path + ": " + e);
			return null;
		}
	}

	/** A line of the report, printed as is. */
	static synchronized void line(String s) {
		System.out.println(s);
		System.out.flush();
		if (FILE != null) {
			FILE.println(s);
			FILE.flush();
		}
	}

	/** A runner message. */
	static void log(String s) {
		line("[junit] " + s);
	}

	/** A PNG of the whole display, in screenshots/ next to the report. */
	static void screenshot(String name) {
		if (REPORT == null || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		Path file = Path.of(REPORT).toAbsolutePath().resolveSibling("screenshots")
				.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
		onUiThread(() -> {
			try {
				Display display = Display.getCurrent();
				Rectangle r = display.getBounds();
				Image image = new Image(display, r.width, r.height);
				GC gc = new GC(display);
				try {
					gc.copyArea(image, r.x, r.y);
				} finally {
					gc.dispose();
				}
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { image.getImageData() };
				image.dispose();
				Files.createDirectories(file.getParent());
				loader.save(file.toString(), SWT.IMAGE_PNG);
				log("screenshot: " + file);
			} catch (Exception e) {
				log("screenshot failed: " + e);
			}
		});
	}

	/**
	 * Runs code on the UI thread (asyncExec) and waits at most 10 s for it, so that a blocked UI thread cannot
	 * hang the runner.
	 */
	static void onUiThread(Runnable code) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		CountDownLatch done = new CountDownLatch(1);
		display.asyncExec(() -> {
			try {
				code.run();
			} catch (RuntimeException e) {
				log("UI code failed: " + e);
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				log("the UI thread did not respond within 10 s");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static String uptime() {
		return String.format("%.1fs", ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0);
	}
}
