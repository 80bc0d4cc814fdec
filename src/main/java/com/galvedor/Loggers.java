package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * The log level, the output of log entries and the redirector. Entries go to the original standard
 * error stream and to the redirector, if one is installed. While a redirector is installed,
 * {@code System.out} and {@code System.err} are captured too: each of their lines still reaches the
 * original stream and becomes a log entry for the redirector, INFO from {@code "stdout"} and SEVERE
 * from {@code "stderr"}.
 */
public final class Loggers {

	private static final String[] LEVEL_NAMES = { "OFF", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST" };

	private static final PrintStream STDOUT = System.out;
	private static final PrintStream STDERR = System.err;

	private static volatile int logLevel = 3;
	private static volatile ILoggerRedirector redirector;

	private Loggers() {
	}

	/**
	 * The name of a level: 0 OFF, 1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER, 7 FINEST,
	 * otherwise {@code "LEVEL<n>"}.
	 */
	public static String getLevelString(int level) {
		return level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : "LEVEL" + level;
	}

	static void setLogLevel(int level) {
		logLevel = level;
	}

	static int getLogLevel() {
		return logLevel;
	}

	/**
	 * True when entries of the level are logged: levels 1 to the current log level.
	 */
	static boolean isLoggable(int level) {
		return level > 0 && level <= logLevel;
	}

	/**
	 * Installs the redirector that receives every logged entry, and captures {@code System.out} and
	 * {@code System.err} for it; null removes it and restores the original streams.
	 */
	public static synchronized void setRedirector(ILoggerRedirector r) {
		redirector = r;
		if (r != null) {
			System.setOut(new CapturingStream(STDOUT, 3, "stdout"));
			System.setErr(new CapturingStream(STDERR, 1, "stderr"));
		} else {
			System.setOut(STDOUT);
			System.setErr(STDERR);
		}
	}

	/** Prints on the original standard output, bypassing the capture. */
	public static void stdout_println(String s) {
		STDOUT.println(s);
	}

	/** Prints on the original standard error, bypassing the capture. */
	public static void stderr_println(String s) {
		STDERR.println(s);
	}

	/**
	 * Writes the entry to the original standard error and hands it to the redirector. A failing
	 * redirector is reported on standard error only.
	 */
	static void publish(LogEntry e) {
		STDERR.println(e);
		forward(e);
	}

	private static void forward(LogEntry e) {
		ILoggerRedirector r = redirector;
		if (r != null) {
			try {
				r.onEventLogged(e);
			} catch (Throwable t) {
				STDERR.println("Log redirector failed: " + Utilities.getStackTrace(t));
			}
		}
	}

	/**
	 * Passes everything to the original stream and forwards each completed line as a log entry.
	 */
	private static final class CapturingStream extends PrintStream {

		private final int level;
		private final String originator;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		CapturingStream(PrintStream target, int level, String originator) {
			super(target, true);
			this.level = level;
			this.originator = originator;
		}

		@Override
		public synchronized void write(int b) {
			super.write(b);
			collect(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] buf, int off, int len) {
			super.write(buf, off, len);
			collect(buf, off, len);
		}

		private void collect(byte[] buf, int off, int len) {
			for (int i = off, end = off + len; i < end; i++) {
				if (buf[i] == '\n') {
					String s = line.toString(Charset.defaultCharset());
					line.reset();
					if (s.endsWith("\r"))
						s = s.substring(0, s.length() - 1);
					forward(new LogEntry(level, originator, s));
				} else {
					line.write(buf[i]);
				}
			}
		}
	}
}
