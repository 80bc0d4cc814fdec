package com.galvedor;

/**
 * Receives every log entry that passes the log level, besides standard error. Installed with
 * {@link Loggers#setRedirector(ILoggerRedirector)}.
 */
public interface ILoggerRedirector {

	/**
	 * Called for each logged entry, on the logging thread.
	 *
	 * @param entry the entry
	 */
	void onEventLogged(LogEntry entry);
}
