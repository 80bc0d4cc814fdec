package com.galvedor;

/**
 * Logging for the whole product. Levels: 1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER,
 * 7 FINEST; an entry is logged when its level is at most the log level ({@link #setLogLevel(int)},
 * default 3). Logged entries go to standard error and to the redirector of
 * {@link Loggers#setRedirector(ILoggerRedirector)}.
 * <p>
 * The methods named after a level take an optional originator class, a message and extra
 * arguments: each {@code {}} in the message is replaced by the next argument that is not a
 * throwable; the arguments left over are appended as {@code ": a, b"}; the stack trace of every
 * throwable argument is appended on the following lines. An {@code Object[]} passed as the extra
 * arguments counts as the arguments themselves.
 */
public interface ILog {

	/**
	 * Sets the log level: entries with a higher level number are dropped.
	 */
	static void setLogLevel(int level) {
		Loggers.setLogLevel(level);
	}

	/**
	 * Maps a log level of the JavaScript client (0 debug, 1 log/info, 2 warning, 3 error, 4 fatal)
	 * to a level of this log (5 FINE, 3 INFO, 2 WARNING, 1 SEVERE, 1 SEVERE); other values give 3.
	 */
	static int mapJSLogLevelToJava(int jsLevel) {
		switch (jsLevel) {
		case 0:
			return 5;
		case 2:
			return 2;
		case 3:
		case 4:
			return 1;
		default:
			return 3;
		}
	}

	static void log(int level, String msg) {
		log(level, null, msg);
	}

	static void log(int level, String originator, String msg) {
		if (Loggers.isLoggable(level))
			Loggers.publish(new LogEntry(level, originator, msg));
	}

	static void SEVERE(String msg, Object... args) {
		write(1, null, msg, args);
	}

	static void SEVERE(Class<?> originator, String msg, Object... args) {
		write(1, originator, msg, args);
	}

	static void WARNING(String msg, Object... args) {
		write(2, null, msg, args);
	}

	static void WARNING(Class<?> originator, String msg, Object... args) {
		write(2, originator, msg, args);
	}

	static void INFO(String msg, Object... args) {
		write(3, null, msg, args);
	}

	static void INFO(Class<?> originator, String msg, Object... args) {
		write(3, originator, msg, args);
	}

	static void FINE(Class<?> originator, String msg, Object... args) {
		write(5, originator, msg, args);
	}

	static void FINEST(Class<?> originator, String msg, Object... args) {
		write(7, originator, msg, args);
	}

	private static void write(int level, Class<?> originator, String msg, Object[] args) {
		if (Loggers.isLoggable(level))
			Loggers.publish(new LogEntry(level, originator != null ? originator.getName() : null, format(msg, args)));
	}

	/**
	 * Formats a message with its arguments as described in the class comment.
	 */
	static String format(String msg, Object... args) {
		StringBuilder b = new StringBuilder();
		StringBuilder traces = new StringBuilder();
		int next = 0;
		String rest = String.valueOf(msg);
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Throwable t) {
					traces.append('\n').append(Utilities.getStackTrace(t));
					continue;
				}
				int idx = rest.indexOf("{}");
				if (idx >= 0) {
					b.append(rest, 0, idx).append(a);
					rest = rest.substring(idx + 2);
				} else {
					b.append(rest).append(next++ == 0 ? ": " : ", ").append(a);
					rest = "";
				}
			}
		}
		return b.append(rest).append(traces).toString();
	}
}
