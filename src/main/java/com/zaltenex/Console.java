/*
 * Routes log events and print calls into an Eclipse message console that has one colored stream
 * per output type. Writers clamp the type and append an entry to a bounded queue. A single daemon
 * thread takes entries off the queue and prints each one to the matching stream, so callers never
 * write to the console themselves. When the queue is full, further lines are only counted, and the
 * count is reported once the queue has drained. reopen swaps in a fresh console and streams, and
 * theme changes recolor every stream.
 */
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.ILoggerRedirector;
import com.galvedor.IPrintAdapter;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.util.ArrayDeque;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.internal.console.IOConsolePartitioner;

public class Console implements ILoggerRedirector {

	/**
	 * These values are indices into LOG_TYPE_NAMES, ACTIVATE_ON_WRITE, both color arrays and
	 * streams, so they must stay 0..8 in this order.
	 */
	public static final int TYPE_stderr = 0;
	public static final int TYPE_stdout = 1;
	public static final int TYPE_log_SEVERE = 2;
	public static final int TYPE_log_WARNING = 3;
	public static final int TYPE_log_INFO = 4;
	public static final int TYPE_log_CONFIG = 5;
	public static final int TYPE_log_FINE = 6;
	public static final int TYPE_log_FINER = 7;
	public static final int TYPE_log_FINEST = 8;
	
	private static final String[] LOG_TYPE_NAMES = { 
			"stderr", "stdout", "log_SEVERE", "log_WARNING", "log_INFO", "log_CONFIG", "log_FINE", "log_FINER", "log_FINEST" 
	};
	
	/**
	 * Only stderr, SEVERE and WARNING bring the console forward when they are written.
	 */
	private static final boolean[] ACTIVATE_ON_WRITE = { 
			true, false, true, true, false, false, false, false, false 
	};

	public static final int[] LIGHT_THEME_COLORS = {
		0xff6161,	// stderr (= System.err)
		0x648ace,	// stdout (= System.out)
		0x960000,	// log_SEVERE (red)
		0xA77A00,	// log_WARNING
		0x3B3838,	// log_INFO
		0xf4b488,	// log_CONFIG
		0x676767,	// log_FINE
		0x777777,	// log_FINER
		0x808080 	// log_FINEST
	};
	
	public static final int[] DARK_THEME_COLORS = {
		0xff6161,	// stderr (= System.err)
		0x96cef4,	// stdout (= System.out)
		0xff7d7d,	// log_SEVERE
		0xe0a000,	// log_WARNING
		0xd0d0d0,	// log_INFO
		0xb07fff,	// log_CONFIG
		0x808080,	// log_FINE
		0x777777,	// log_FINER
		0x676767	// log_FINEST
	};

	private static final Console INSTANCE = new Console();
	private static IPrintAdapter printAdapter;
	private static boolean stopped;

	public static IPrintAdapter getPrintAdapter() { return printAdapter; }

	/** @return the zalteNex console, also when the user has removed it from the Console view */
	static IConsole getConsole() { return INSTANCE.console; }

	/**
	 * Installs Console as redirector for Loggers.
	 */
	static void installRedirector() {
		Loggers.setRedirector(INSTANCE);
	}
	
	/**
	 * Logs the stop and marks Console as stopped.
	 */
	static void markStopped() {
		ILog.INFO("IIZI stopped");
		synchronized (INSTANCE) {
			stopped = true;
		}
	}

	/**
	 * Volatile because reopen replaces it while the drain thread reads it in writeEntry.
	 */
	private volatile IiziConsole console;
	private final MessageConsoleStream[] streams;

	private final ArrayDeque<Entry> pending = new ArrayDeque<>();
	/**
	 * Counts lines refused since the last drop report; it is read and written only while holding
	 * the pending lock.
	 */
	private int droppedCount;

	private Console() {
		streams = new MessageConsoleStream[LOG_TYPE_NAMES.length];
		console = new IiziConsole("IIZI Console");
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
		
		int i = streams.length;
		while (--i >= 0) {
			streams[i] = console.newMessageStream();
			streams[i].setActivateOnWrite(ACTIVATE_ON_WRITE[i]);
		}
		
		Console.printAdapter = new IPrintAdapter() {
			@Override public void println(String s) {
				// Adapter output always goes to the FINEST stream and skips the stopped check and
				// development-mode echo that println applies.
				enqueue(TYPE_log_FINEST, s + "\n");
			}
			@Override public void print(String s) {
				enqueue(TYPE_log_FINEST, s);
			}
			@Override public void println() {
				enqueue(TYPE_log_FINEST, "\n");
			}
		};

		// This is the only thread that prints to the streams; being a daemon, it does not keep the
		// JVM alive.
		Thread drainThread = new Thread(this::drainLoop, "IIZI Console");
		drainThread.setDaemon(true);
		drainThread.start();
	}

	/**
	 * A new console with new streams in place of the one the user removed from the Console view (the console
	 * manager disposes a removed console); the caller adds it.
	 */
	static IConsole reopen() {
		IiziConsole c = new IiziConsole(INSTANCE.console.getName());
		for (int i = 0; i < INSTANCE.streams.length; i++) {
			INSTANCE.streams[i] = c.newMessageStream();
			INSTANCE.streams[i].setActivateOnWrite(ACTIVATE_ON_WRITE[i]);
		}
		INSTANCE.console = c;
		// Without a UI instance the new streams keep their default colors until initTheme runs.
		if (ApplicationUI.isInstanceCreated())
			INSTANCE.applyTheme(ApplicationUI.getInstance());
		return c;
	}

	/**
	 * Applies the theme colors and follows later theme changes.
	 */
	static void initTheme(ApplicationUI app) {
		INSTANCE.applyTheme(app);

		ApplicationUI.addThemeListener(ui -> INSTANCE.applyTheme(ui));
	}
	
	private void applyTheme(ApplicationUI app) {
		int[] colors = app.getTheme() == ApplicationUI.Theme.DARK ? DARK_THEME_COLORS : LIGHT_THEME_COLORS;
		
		int i = streams.length;
		while (--i >= 0) {
			streams[i].setColor(app.getColor(colors[i]));
		}
	}

	@Override
	public void onEventLogged(LogEntry e) {
		// Log levels are shifted by one, so level 1 becomes TYPE_log_SEVERE (2) and level 3
		// becomes TYPE_log_INFO (4); SEVERE from originator "stderr" and INFO from "stdout" are
		// moved to the plain stderr and stdout streams.
		int type = e.level + 1;
		
		switch (type) {
		case TYPE_log_SEVERE:
			if ("stderr".equals(e.originator)) type = 0; 
			break;
		case TYPE_log_INFO:
			if ("stdout".equals(e.originator)) type = 1; 
			break;
		}
		
		Console.println(type, e.toString());
	}

	public static void eprintln(String s) {
		println(TYPE_stderr, s);
	}

	public static void println(String s) {
		println(TYPE_stdout, s);
	}

	public static void println(int type, String s) {
		// Out-of-range types are clamped and a note is appended; for example, type 12 becomes 8
		// with "limited to FINEST (=8)!" added.
		if (type < 0) {
			s += "\n\n--> (log) type = " + type + ": limited to zero!";
			type = 0;
		}
		else if (type > TYPE_log_FINEST) {
			s += "\n\n--> (log) type = " + type + ": limited to FINEST (=" + TYPE_log_FINEST + ")!";
			type = TYPE_log_FINEST;
		}
		
		if (SystemConfig.isDevelopmentMode) {
			Loggers.stdout_println(s);
		}
		
		// After markStopped, lines are still echoed in development mode but are no longer queued.
		synchronized (INSTANCE) {
			if (stopped) return;
		}
		
		INSTANCE.enqueue(type, s + "\n");
	}

	private static final class Entry {

		private final int level;
		private final String text;
		
		private Entry(int level, String text) {
			this.level = level;
			this.text = text;
		}
	}
	
	/**
	 * 0x4000 is 16384 queued entries.
	 */
	private static final int MAX_PENDING_SIZE = 0x4000;
	private void enqueue(int level, String text) {
		
		synchronized (pending) {
			// once lines are dropped, all further lines are dropped until the drain thread has reported them
			if (droppedCount > 0 || pending.size() >= MAX_PENDING_SIZE) {
				
				droppedCount++;
				return;
			}
			pending.add(new Entry(level, text));
			// Wakes the drain thread waiting in drainLoop.
			pending.notifyAll();
		}
	}

	private void drainLoop() {
		while (true) {
			Entry e;
			synchronized (pending) {
				
				// when the queue is empty, report dropped lines before waiting
				while ((e = pending.poll()) == null) {
					if (droppedCount > 0) {
						// For example, with 16384 entries queued, five more arrive and are
						// counted; once the queue empties, "[5 lines dropped]" goes to the stderr
						// stream, and resetting the count lets enqueue accept lines again.
						e = new Entry(TYPE_stderr, dropMessage(droppedCount) + "\n");
						droppedCount = 0;
						break;
					}
					try { pending.wait(); } catch (InterruptedException ex) { /* ignore */ }
				}
			}
			// Printing happens outside the lock, so enqueue callers are not held up by slow
			// console output.
			writeEntry(e);
		}
	}
	
	private void writeEntry(Entry e) {
		// Entries are discarded while the console has no document; they are not kept for a later
		// reopen.
		if (console.isDetached()) return;
		
		try {
			// The level is always 0..8 here, because println clamps it and the adapter uses
			// FINEST.
			streams[e.level].print(e.text);
		}
		catch (Throwable t) {
			// If printing fails, the text and stack trace go through Loggers instead: SEVERE,
			// WARNING and stderr entries go to stderr, all others to stdout.
			String msg = e.text + "\n--> caused exception:" + Utilities.getStackTrace(t); 
			
			switch (e.level) {
			case TYPE_log_SEVERE:
			case TYPE_log_WARNING:
			case TYPE_stderr:
				Loggers.stderr_println(msg);
				break;
			default:
				Loggers.stdout_println(msg);
			}
		}
	}

	static String dropMessage(int n) {
		return "[" + n + " lines dropped]";
	}

	private static class IiziConsole extends MessageConsole {

		private IiziConsole(String title) {
			super(title, null);

			Startup.callOnStart(() -> setImageDescriptor(ImageRegistry.getInstance().idIIZI));
		}
		
		public boolean isDetached() {
			
			IConsoleDocumentPartitioner p = getPartitioner();
			// Only an IOConsolePartitioner with a null document counts as detached; any other
			// partitioner counts as attached.
			if (p instanceof IOConsolePartitioner && ((IOConsolePartitioner) p).getDocument() == null) {
				return true;
			}
			return false;
		}
	}
}
