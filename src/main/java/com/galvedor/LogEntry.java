package com.galvedor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * One log line: level (1 = SEVERE ... 7 = FINEST, see {@link Loggers#getLevelString(int)}), the
 * originator (a class name, a free text such as {@code "<License System>"}, or {@code "stderr"} /
 * {@code "stdout"} for captured console lines), the message and the time.
 */
public class LogEntry {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/** The level, 1 (SEVERE) to 7 (FINEST). */
	public final int level;
	/** Who logged the entry, or null. */
	public final Object originator;
	/** The formatted message, with the stack traces of the logged throwables. */
	public final String message;
	/** The time in milliseconds. */
	public final long time;

	public LogEntry(int level, Object originator, String message) {
		this.level = level;
		this.originator = originator;
		this.message = message;
		this.time = System.currentTimeMillis();
	}

	/**
	 * The line as written to standard error, e.g. {@code 2025-01-31 12:00:00.000 WARNING [com.x.Y] text}.
	 */
	@Override
	public String toString() {
		String t = TIME_FORMAT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));
		return t + ' ' + Loggers.getLevelString(level) + (originator != null ? " [" + originator + "] " : " ") + message;
	}
}
