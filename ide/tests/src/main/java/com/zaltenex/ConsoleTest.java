/*
 * Checks the designer's message console. Info and warning lines must appear in the order they were
 * logged, and an out-of-range log type is noted after its line. After the console is removed, the
 * console factory must bring one back that receives new log lines.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ILog;

import java.util.Arrays;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class ConsoleTest {
	/** A-J8: log lines reach the console in order; a wrong stream type is noted; the console factory brings it back. */
	@Test
	void logLinesShowInTheConsoleWhichTheFactoryBringsBack() throws Exception {
		MessageConsole console = (MessageConsole) Console.getConsole();
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		ILog.INFO(ConsoleTest.class, "a8 info line");
		ILog.WARNING(ConsoleTest.class, "a8 warning line");
		// Type 99 is above FINEST (8): the line is still printed, followed by a blank line and a
		// note of the limit.
		Console.println(99, "a8 wrong type");
		// The test waits only for the last line; the order check below expects the two earlier
		// lines before it.
		JobsA.waitFor(() -> console.getDocument().get().contains("a8 wrong type"), "the lines in the console");
		String text = console.getDocument().get();
		assertTrue(text.indexOf("a8 info line") < text.indexOf("a8 warning line"), text);
		assertTrue(text.contains("a8 wrong type\n\n--> (log) type = 99: limited to FINEST (=8)!"), text);

		manager.removeConsoles(new IConsole[] { console });
		assertFalse(Arrays.asList(manager.getConsoles()).contains(console));
		JobsA.run(() -> new ConsoleFactory().openConsole());
		assertTrue(Arrays.asList(manager.getConsoles()).contains(Console.getConsole()));
		ILog.INFO(ConsoleTest.class, "a8 after reopening");
		JobsA.waitFor(() -> ((MessageConsole) Console.getConsole()).getDocument().get().contains("a8 after reopening"), "the line after reopening");
	}
}
