package com.zaltenex;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Test helpers. Tests run on a non-UI thread; everything that touches widgets or the workbench goes through
 * {@link #sync}, which runs it on the UI thread and re-throws whatever it threw (assertion errors included).
 */
public final class TestUI {
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	private TestUI() {
	}

	public static <T> T sync(ThrowingSupplier<T> code) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(code.get());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() != null) {
			throw TestUI.<RuntimeException>sneaky(error.get());
		}
		return result.get();
	}

	public static void run(ThrowingRunnable code) {
		sync(() -> {
			code.run();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneaky(Throwable t) throws E {
		throw (E) t;
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** UI thread only. Under Xvfb without a window manager no window may be "active", so fall back to the first. */
	static IWorkbenchWindow window() {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return w != null ? w : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** UI thread only. */
	static IWorkbenchPage page() {
		return window().getActivePage();
	}

	/** UI thread only. */
	static Shell shell() {
		return window().getShell();
	}

	/** UI thread only: what a mouse click on a button does (listeners get SWT.Selection). */
	static void click(Widget button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void closeAllEditors() {
		run(() -> page().closeAllEditors(false));
	}

	/** A new, open project (deleted first if it exists). Any thread. */
	static IProject newProject(String name) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists()) {
			p.delete(true, true, null);
		}
		p.create(null);
		p.open(null);
		return p;
	}
}
