/*
 * Checks in one test the SWTHelper browser helpers and the dialog drag. A browser is made in a
 * test shell, then a creation that fails leaves a composite with a text showing the error, and one
 * retry swaps that composite for a browser. The same shell then gets the drag listeners. The retry
 * must be over before the shell's children are checked, so the test waits for the retry's callback
 * between the two UI blocks.
 */
package com.galvedor.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * BehindTheGate runs the designer's start once per session and rethrows a failed start before each
 * test class.
 */
@ExtendWith(BehindTheGate.class)
class SWTHelperTest {
	/**
	 * A-J21: an embedded browser gets the background; a failed creation leaves a text with the error in its place, and
	 * the retry puts a browser there; a dialog moves by dragging it anywhere.
	 */
	@Test
	void browsersAreMadeOrReplacedAndDialogsMoveByDragging() throws Exception {
		Shell shell = JobsA.sync(() -> {
			Shell s = new Shell(JobsA.shell(), SWT.DIALOG_TRIM);
			s.setLayout(new FillLayout());
			s.setBounds(100, 100, 400, 300);
			s.open();
			return s;
		});
		AtomicReference<Browser> retried = new AtomicReference<>();
		Composite failed = JobsA.sync(() -> {
			Color blue = new Color(10, 20, 200);
			Composite browser = SWTHelper.createBrowserOrCompositeForFailure(shell, blue);
			assertInstanceOf(Browser.class, browser);
			assertEquals(blue, browser.getBackground());
			// A disposed colour makes the creation fail, and the exception's text is what the
			// replacement shows.
			Color disposed = new Color(1, 2, 3);
			disposed.dispose();
			Composite replacement = SWTHelper.createBrowserOrCompositeForFailure(shell, disposed);
			Text error = JobsA.find(replacement, Text.class, (String) null);
			assertEquals("java.lang.IllegalArgumentException: Argument not valid", error.getText());
			assertEquals(2, shell.getChildren().length, "the failed browser is disposed");
			SWTHelper.retryBrowserOnce(replacement, blue, retried::set);
			return replacement;
		});
		JobsA.waitFor(() -> retried.get() != null, "the retried browser");
		JobsA.run(() -> {
			assertTrue(failed.isDisposed());
			// The first browser keeps index 0, so the retried browser takes the disposed
			// replacement's place at 1.
			assertSame(retried.get(), shell.getChildren()[1]);

			SWTHelper.enableDialogMove(shell);
			Point at = shell.getLocation();
			// The press at (5,5) and the move to (25,15) shift the shell by (20,10). The move
			// after the release must not move it.
			mouse(shell, SWT.MouseDown, 5, 5);
			mouse(shell, SWT.MouseMove, 25, 15);
			mouse(shell, SWT.MouseUp, 25, 15);
			mouse(shell, SWT.MouseMove, 60, 60);
			assertEquals(new Point(at.x + 20, at.y + 10), shell.getLocation());
			shell.dispose();
		});
	}

	/**
	 * Notifies only the shell's own listeners with button 1; no native event is made.
	 */
	private static void mouse(Shell shell, int type, int x, int y) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		e.button = 1;
		shell.notifyListeners(type, e);
	}
}
