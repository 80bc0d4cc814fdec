/*
 * Opens the fill, gradient, duration and stroke dialogs on the workbench window without blocking,
 * finds each shell by title, and edits its fields on the UI thread. It then compares the value
 * that result yields after OK, or the empty answer after Cancel. At each invalid step the state of
 * OK and the error background or message are checked before a valid value is entered. The gradient
 * dialog's page runs in a browser, so its state is read and changed through JavaScript and
 * awaited. Its second opening shows that the last confirmed gradient is kept between dialogs.
 */
package com.zaltenex.prop.editor.dialog;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.ApplicationUI;
import com.zaltenex.BehindTheGate;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GFillSolid;
import com.galvedor.prop.GGradient;
import com.galvedor.prop.GStroke;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J7..J10: the fill, gradient, duration and stroke dialogs on the workbench window. */
@ExtendWith(BehindTheGate.class)
class ValueDialogsTest {
	/**
	 * Picks a combo entry by its text and raises Selection by hand, since select alone sends no
	 * event for the dialog to react to.
	 */
	private static void select(Shell s, String label, String item) {
		Combo c = field(s, label, Combo.class);
		c.select(c.indexOf(item));
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** D1-J7: a solid fill of the chosen colour and width; the width must be a positive number before OK. */
	@Test
	void fill() throws Exception {
		// The solid fill starts green at width 1, yet OK is expected to be disabled before any
		// edit.
		var dialog = open(() -> new FillDialog(workbenchShell(), new GFillSolid(new GColor(0xFF00FF00, true), 1)).open());
		Shell s = shell("Fill chooser");
		run(() -> {
			ColorChooserComposite chooser = find(s, ColorChooserComposite.class, x -> true);
			assertEquals("00FF00", chooser.getHexField().getText());
			Text width = field(s, "Width:", Text.class);
			assertFalse(button(s, "OK").isEnabled());
			// Zero is refused because the width must be positive, and the field takes the
			// application's error background.
			width.setText("0");
			assertFalse(button(s, "OK").isEnabled());
			assertEquals(ApplicationUI.getInstance().errorBackground, width.getBackground());
			width.setText("2.5");
			// type feeds the hex field as a user would, so 0000FF comes back as the opaque colour
			// 0xFF0000FF.
			type(chooser.getHexField(), "0000FF");
			click(button(s, "OK"));
		});
		assertEquals(new GFillSolid(new GColor(0xFF0000FF, true), 2.5), result(dialog));
	}

	/** D1-J8: the gradient goes to the page (web root gradient/gradient.html), comes back edited; the next dialog starts from it. */
	@Test
	void gradient() throws Exception {
		// Type 1, start 1 and size 2, with red at 0 and blue at 100, match the JSON the page must
		// report below.
		GGradient radial = new GGradient(1, 1, 2, new GGradient.Swatch[] { new GGradient.Swatch(0xFF0000, 0), new GGradient.Swatch(0x0000FF, 100) });
		var dialog = open(() -> new GradientDialog(workbenchShell(), radial).open());
		Shell s = shell("Gradient designer");
		// The page loads after the shell opens, so the wait ends only once OK is enabled and the
		// page's state, serialised as JSON, equals the gradient passed in.
		waitUntil("the page", () -> button(s, "OK").isEnabled()
				&& "{\"type\":1,\"start\":1,\"size\":2,\"stops\":[[\"FF0000\",0],[\"0000FF\",100]]}"
						.equals(find(s, Browser.class, x -> true).evaluate("return JSON.stringify(state);")));
		run(() -> {
			// Sets the second stop's number input to 60 and calls its oninput handler directly,
			// because assigning value fires no input event.
			find(s, Browser.class, x -> true).evaluate("var n = document.querySelectorAll('#stops input[type=number]')[1]; n.value = '60'; n.oninput();");
			click(button(s, "OK"));
		});
		GGradient edited = result(dialog);
		assertEquals(new GGradient(1, 1, 2, new GGradient.Swatch[] { new GGradient.Swatch(0xFF0000, 0), new GGradient.Swatch(0x0000FF, 60) }), edited);

		// A null gradient makes the dialog start from the last confirmed one, whose second stop is
		// now at 60.
		dialog = open(() -> new GradientDialog(workbenchShell(), null).open());
		Shell s2 = shell("Gradient designer");
		// Browser.evaluate returns JavaScript numbers as Double, hence the comparison with
		// Double.valueOf(60).
		waitUntil("the last gradient", () -> button(s2, "OK").isEnabled() && Double.valueOf(60).equals(find(s2, Browser.class, x -> true).evaluate("return state.stops[1][1];")));
		run(() -> click(button(s2, "Cancel")));
		assertNull(result(dialog));
	}

	/** D1-J9: days to milliseconds; a too long duration is refused with a message; infinite and cancel. */
	@Test
	void duration() throws Exception {
		// 90061001 ms is 1 day, 1 hour, 1 minute, 1 second and 1 ms (86400000 + 3600000 + 60000 +
		// 1000 + 1), which the five spinners show as 1 1 1 1 1; the maximum passed is 3 days.
		var dialog = open(() -> new DurationDialog(workbenchShell(), 0, 90061001L, true, -1, 3 * 86400000L, 0).open());
		Shell s = shell("Duration chooser");
		run(() -> {
			assertEquals("1 1 1 1 1", String.join(" ", all(s, Spinner.class, x -> true).stream().map(x -> "" + x.getSelection()).toList()));
			Spinner day = all(s, Spinner.class, x -> true).get(0);
			day.setSelection(4);
			// setSelection raises no event, so Modify is sent for the dialog to check the new
			// value.
			day.notifyListeners(SWT.Modify, new Event());
			CLabel error = find(s, CLabel.class, x -> true);
			// Four days exceed the three-day maximum, so the message shows and OK is disabled.
			assertTrue(error.isVisible() && error.getText().startsWith("Duration too long: maximum "), error.getText());
			assertFalse(button(s, "OK").isEnabled());
			// Ticking Infinite duration lifts the limit, and unticking it below brings the day
			// check back.
			click(button(s, "Infinite duration"));
			assertTrue(button(s, "OK").isEnabled(), "infinite is allowed whatever the days say");
			click(button(s, "Infinite duration"));
			day.setSelection(2);
			day.notifyListeners(SWT.Modify, new Event());
			// Two days plus the untouched hour, minute, second and millisecond give 172800000 +
			// 3661001 = 176461001 ms.
			click(button(s, "OK"));
		});
		assertEquals(2 * 86400000L + 3661001L, result(dialog));

		// An initial value of -1 opens with Infinite duration ticked, and OK returns -1.
		dialog = open(() -> new DurationDialog(workbenchShell(), 1, -1, true, -1, -1, 0).open());
		Shell s2 = shell("Duration chooser");
		run(() -> {
			assertTrue(button(s2, "Infinite duration").getSelection());
			click(button(s2, "OK"));
		});
		assertEquals(-1L, result(dialog));
		dialog = open(() -> new DurationDialog(workbenchShell(), 1, 5000, false, -1, -1, 0).open());
		Shell s3 = shell("Duration chooser");
		run(() -> click(button(s3, "Cancel")));
		// Cancel gives -2, which stays apart from the -1 that stands for infinite.
		assertEquals(-2L, result(dialog));
	}

	/** D1-J10: a round-joined stroke needs no miter limit; the miter join needs one of at least 1; the width must be positive. */
	@Test
	void stroke() throws Exception {
		// Going by the expected stroke below, the third argument is the miter limit and the fourth
		// the width; with a round join the miter field starts empty although 4 is given.
		GStroke initial = new GStroke(GStroke.Cap.ROUND, GStroke.Join.ROUND, 4, 2, GStroke.Style.DASH, new GColor(0xFF123456, true));
		var dialog = open(() -> new StrokeDialog(workbenchShell(), initial).open());
		Shell s = shell("Stroke chooser");
		run(() -> {
			assertTrue(button(s, "OK").isEnabled());
			Text miter = field(s, "Miter limit:", Text.class), width = field(s, "Width:", Text.class);
			assertEquals("", miter.getText());
			assertEquals("dash", field(s, "Style:", Combo.class).getText());
			select(s, "Join:", "miter");
			// The miter join needs a limit, so the empty field disables OK, and 0.5 below is still
			// under the minimum of 1.
			assertFalse(button(s, "OK").isEnabled());
			miter.setText("0.5");
			assertFalse(button(s, "OK").isEnabled());
			miter.setText("3");
			width.setText("0");
			assertFalse(button(s, "OK").isEnabled());
			assertEquals(ApplicationUI.getInstance().errorBackground, width.getBackground());
			width.setText("1.5");
			select(s, "Cap:", "square");
			select(s, "Style:", "dot");
			click(button(s, "OK"));
		});
		// Cap, join, style and width take the edited values and the limit becomes 3, while the
		// colour stays as given.
		assertEquals(new GStroke(GStroke.Cap.SQUARE, GStroke.Join.MITER, 3, 1.5f, GStroke.Style.DOT, new GColor(0xFF123456, true)), result(dialog));
	}
}
