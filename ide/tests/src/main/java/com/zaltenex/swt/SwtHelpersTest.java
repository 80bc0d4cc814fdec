/*
 * Covers two helpers. One is the flat tool bar button, which is driven by synthetic mouse events
 * and checked through its image, its selection, a preference and the editor tree. The other is the
 * delayed runners, timed against the wall clock. The button test first switches the button off if
 * it was on and switches it back at the end, so the shared preference ends as it began.
 */
package com.zaltenex.swt;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIButton;
import com.galvedor.prop.Atom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J21 (flat tool bar button) and D1-J22 (UI thread later, timeout timer). */
@ExtendWith(BehindTheGate.class)
class SwtHelpersTest {
	/**
	 * Sends a single left-button event at height 5; callers pick x, and x = 500 serves as a
	 * release outside the button.
	 */
	private static void mouse(FlatToolbarButton b, int type, int x) {
		Event e = new Event();
		e.button = 1;
		e.count = 1;
		e.x = x;
		e.y = 5;
		b.notifyListeners(type, e);
	}

	/** D1-J21: the "Include Styles" button of the Panel Designer: hover and pressed backgrounds, a click toggles, a release outside does not. */
	@Test
	void flatToolbarButton() throws Exception {
		var file = panel(moduleProject("d1flat"), "p", new EUIButton(Atom.get("b1")));
		IEditorPart editor = sync(() -> IDE.openEditor(page(), file));
		try {
			run(() -> {
				ApplicationUI ui = ApplicationUI.getInstance();
				FlatToolbarButton b = find(editor.getSite().getShell(), FlatToolbarButton.class, x -> "Include Styles".equals(x.getToolTipText()));
				boolean before = b.getSelection();
				// A click brings the button to the off state the assertions below start from.
				if (before)
					click(b, 5);
				assertNull(item(tree(editor).getItems(), "styles"), "styles hidden");
				mouse(b, SWT.MouseEnter, 5);
				assertSame(ui.imageHoverButton, b.getImage());
				mouse(b, SWT.MouseDown, 5);
				assertSame(ui.imageDownButton, b.getImage());
				// A release inside the button toggles it on; that also sets the
				// "panel.editor.includeStyles" preference and adds the "styles" item to the tree.
				mouse(b, SWT.MouseUp, 5);
				assertTrue(b.getSelection());
				assertTrue(Activator.getInstance().getPreferenceStore().getBoolean("panel.editor.includeStyles"));
				assertNotNull(item(tree(editor).getItems(), "styles"), "styles shown");
				mouse(b, SWT.MouseDown, 5);
				// The press is inside but the release is at x = 500, so the selection must stay
				// on.
				mouse(b, SWT.MouseUp, 500);
				assertTrue(b.getSelection(), "released outside the button");
				click(b, 5);
				mouse(b, SWT.MouseExit, 5);
				// Leaving the button clears the hover image to null.
				assertNull(b.getImage());
				if (before)
					click(b, 5);
			});
		} finally {
			run(() -> page().closeAllEditors(false));
		}
	}

	/**
	 * Sends the sequence a real pointer produces: enter, press, release, all at the same x.
	 */
	private static void click(FlatToolbarButton b, int x) {
		mouse(b, SWT.MouseEnter, x);
		mouse(b, SWT.MouseDown, x);
		mouse(b, SWT.MouseUp, x);
	}

	/** D1-J22: a deferred call waits for the triggers to stop; a plain one runs once after the first; a retriggered timer pushes its deadline. */
	@Test
	void laterAndTimeout() throws Exception {
		// The callbacks write these lists and the test thread reads them, so a thread-safe list is
		// used.
		List<Long> deferred = new CopyOnWriteArrayList<>(), plain = new CopyOnWriteArrayList<>(), timer = new CopyOnWriteArrayList<>();
		InvokeSWTLater d = new InvokeSWTLater(300, () -> deferred.add(System.currentTimeMillis()));
		// The extra false is the only difference from d; the assertions below expect p to run
		// after the first trigger, and d after the last.
		InvokeSWTLater p = new InvokeSWTLater(300, false, () -> plain.add(System.currentTimeMillis()));
		long start = System.currentTimeMillis();
		TimeoutTimer t = new TimeoutTimer(300, () -> timer.add(System.currentTimeMillis()));
		TimeoutTimer stopped = new TimeoutTimer(300, () -> timer.add(-1L));
		// A stopped timer must never run, so a -1 in timer would fail the size check.
		stopped.stop();
		long last = 0;
		// Triggers fire at about 0, 100 and 200 ms, and the retrigger at about 100 ms; d should
		// then run near 500 ms, p near 300 ms, and t near 100 + 300 = 400 ms, with 390 allowing 10
		// ms of clock slack.
		for (int i = 0; i < 3; i++) {
			last = System.currentTimeMillis();
			d.trigger();
			p.trigger();
			if (i == 1)
				t.retrigger();
			Thread.sleep(100);
		}
		assertThrows(NullPointerException.class, () -> d.trigger(null));
		// This sleep ends near 1100 ms, past every deadline, so each list has its final size.
		Thread.sleep(800);
		assertEquals(1, deferred.size());
		assertTrue(deferred.get(0) - last >= 290, "runs 300 ms after the last trigger, not " + (deferred.get(0) - last));
		assertEquals(1, plain.size());
		assertTrue(plain.get(0) < deferred.get(0), "runs 300 ms after the first trigger");
		assertEquals(1, timer.size());
		assertTrue(timer.get(0) - start >= 390, "the deadline moved to 300 ms after the retrigger at 100 ms");
		// A timer that has already run counts as unscheduled, just like a stopped one.
		assertTrue(!t.isScheduled() && !stopped.isScheduled());
	}
}
