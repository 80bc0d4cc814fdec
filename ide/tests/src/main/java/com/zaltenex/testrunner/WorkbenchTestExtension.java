package com.zaltenex.testrunner;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler;

/**
 * Applied to every test (META-INF/services/org.junit.jupiter.api.extension.Extension; the runner turns
 * junit.jupiter.extensions.autodetection.enabled on):
 * - a test method that throws: a screenshot of the display, taken before @AfterEach methods tidy up;
 * - after each test: dialogs it left open are closed, so that they cannot block the tests after it.
 */
public class WorkbenchTestExtension implements TestExecutionExceptionHandler, AfterEachCallback {
	@Override
	public void handleTestExecutionException(ExtensionContext context, Throwable throwable) throws Throwable {
		Report.screenshot(name(context));
		throw throwable;
	}

	@Override
	public void afterEach(ExtensionContext context) {
		closeStrayShells(name(context));
	}

	private static String name(ExtensionContext context) {
		return context.getRequiredTestClass().getSimpleName() + "." + context.getRequiredTestMethod().getName();
	}

	/** Closes visible shells that are not workbench windows (dialogs, wizards); waits at most 10 s for the UI. */
	static void closeStrayShells(String leftBy) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		Report.onUiThread(() -> {
			Set<Shell> windowShells = new HashSet<>();
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowShells.add(window.getShell());
			}
			for (Shell shell : display.getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && !windowShells.contains(shell)) {
					Report.log("closing a shell left open by " + leftBy + ": '" + shell.getText() + "'");
					shell.close();
				}
			}
		});
	}
}
