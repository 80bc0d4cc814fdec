/*
 * Tests ILog's level filter, its message formatting, its capture of console output and its mapping
 * of JS log levels. Each test collects entries through a redirector installed before the test and
 * removed after it.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ILogTest {

	private final List<LogEntry> entries = new ArrayList<>();

	@BeforeEach
	void install() {
		Loggers.setRedirector(entries::add);
		ILog.setLogLevel(3);
	}

	@AfterEach
	void uninstall() {
		Loggers.setRedirector(null);
		// Restoring level 3 and removing the redirector keeps console output and level changes
		// from reaching other tests.
		ILog.setLogLevel(3);
	}

	@Test
	void levelFiltersEntries() {
		// At level 2 only level 1 (SEVERE) and level 2 (WARNING) entries pass, so info and fine
		// entries are dropped. A class originator is stored as the class name, and a string
		// originator as given.
		ILog.setLogLevel(2);
		ILog.SEVERE(ILogTest.class, "s");
		ILog.WARNING(ILogTest.class, "w");
		ILog.INFO(ILogTest.class, "i");
		ILog.FINE(ILogTest.class, "f");
		ILog.log(3, "x", "plain info");
		ILog.log(2, "x", "plain warning");
		assertEquals(List.of("s", "w", "plain warning"), entries.stream().map(e -> e.message).toList());
		assertEquals(List.of(1, 2, 2), entries.stream().map(e -> e.level).toList());
		assertEquals(ILogTest.class.getName(), entries.get(0).originator);
		assertEquals("x", entries.get(2).originator);
	}

	@Test
	void argumentsFillPlaceholdersAndAreAppended() {
		assertEquals("open u in b", ILog.format("open {} in {}", "u", "b"));
		// Arguments without a matching {} are appended after a colon, separated by commas, while a
		// placeholder that gets no argument stays as {}.
		assertEquals("already registered: id, root", ILog.format("already registered", "id", "root"));
		assertEquals("a 1 b: 2", ILog.format("a {} b", 1, 2));
		assertEquals("left {}", ILog.format("left {}"));
		// A Throwable argument adds its stack trace on new lines after the other arguments.
		ILog.SEVERE(ILogTest.class, "Failed", new Object[] { "Property = p", new IllegalStateException("boom") });
		String m = entries.get(0).message;
		assertTrue(m.startsWith("Failed: Property = p\njava.lang.IllegalStateException: boom\n\tat "), m);
	}

	@Test
	void redirectGetsCapturedConsoleLines() {
		System.out.println("to stdout");
		System.err.println("to stderr");
		assertEquals(2, entries.size());
		assertEquals("stdout", entries.get(0).originator);
		// Lines written to stdout become level 3 entries, and lines written to stderr become level
		// 1 entries.
		assertEquals(3, entries.get(0).level);
		assertEquals("to stdout", entries.get(0).message);
		assertEquals("stderr", entries.get(1).originator);
		assertEquals(1, entries.get(1).level);
		Loggers.setRedirector(null);
		System.out.println("not captured");
		assertEquals(2, entries.size());
	}

	@Test
	void jsLevelsMapToLogLevels() {
		// JS levels 0 to 4 map to 5, 3, 2, 1 and 1; level 9, outside that range, maps to 3.
		assertEquals(List.of(5, 3, 2, 1, 1, 3), List.of(0, 1, 2, 3, 4, 9).stream().map(ILog::mapJSLogLevelToJava).toList());
	}
}
