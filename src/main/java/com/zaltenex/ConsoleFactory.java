package com.zaltenex;

import java.util.Arrays;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * "Open Console > zalteNex Console" of the Console view: shows the console of {@link Console}, adding a new one when
 * the user has removed it.
 */
public class ConsoleFactory implements IConsoleFactory {
	@Override
	public void openConsole() {
		IConsole console = Console.getConsole();
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		if (!Arrays.asList(manager.getConsoles()).contains(console)) {
			console = Console.reopen();
			manager.addConsoles(new IConsole[] { console });
		}
		manager.showConsoleView(console);
	}
}
