/*
 * Drives the Panel Designer preference page in a Preferences dialog that does not block. It types
 * an out-of-range number with posted key events and checks the error message and the disabled
 * Apply and Close button. It then sets valid values through the spinners and Modify events,
 * applies them, and checks the preference store and the designer parameters. A reopened dialog
 * must show the stored value, and Restore Defaults followed by Apply and Close must write the
 * default values back. Controls are found by the text of their labels, and collapsed sections are
 * opened first.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.Preference;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.ToggleHyperlink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J19: the Panel Designer preference page in the Preferences dialog: a wrong number, OK, Restore Defaults. */
@ExtendWith(BehindTheGate.class)
class GeneralPreferencePageTest {
	/**
	 * This ID selects the page and is also the only entry in the page filter.
	 */
	private static final String ID = "com.zaltenex.panel.GeneralPreferencePage";

	@Test
	void valuesAreCheckedStoredAndRestoredToTheDefaults() {
		var store = Activator.getInstance().getPreferenceStore();
		PreferenceDialog dialog = open();
		GeneralPreferencePage page = sync(() -> (GeneralPreferencePage) dialog.getSelectedPage());
		run(() -> expand(dialog, "Snap"));
		// The number is typed so the spinner text holds 99 exactly as a user would enter it, which
		// the page then validates.
		type(sync(() -> spinner(dialog, "Snap distance X")), "99");
		run(() -> {
			assertEquals("Snap distance X must be a number from 0 to 20", page.getMessage());
			assertEquals(IMessageProvider.ERROR, page.getMessageType());
			assertFalse(button(dialog.getShell(), "Apply and Close").isEnabled());
			set(spinner(dialog, "Snap distance X"), 10);
			set(spinner(dialog, "Extend grid width"), 150);
			// The Rectangle line spinner is in the Marks section, which is opened first as a user
			// would open it.
			expand(dialog, "Marks");
			set(spinner(dialog, "Rectangle line"), 2);
			assertTrue(page.isValid());
		});
		press(dialog.getShell(), "Apply and Close");
		assertEquals("10", store.getString("snapDistanceX"));
		assertEquals("150", store.getString("extendGridWidth"));
		// A line width of 2 is stored as a line style value, not as the width itself.
		assertEquals("512", store.getString("rectangleMarkLineStyle"), "a line style of width 2");
		// The applied value must also reach the designer parameters, not only the preference
		// store.
		assertEquals(150, Preference.getInstance().getDesignerParameters().getInt("extendGridWidth", 0));

		PreferenceDialog again = open();
		// A new dialog must show the value stored by the first one.
		run(() -> assertEquals(10, spinner(again, "Snap distance X").getSelection(), "shown from the parameters"));
		press(again.getShell(), "Restore Defaults");
		press(again.getShell(), "Apply and Close");
		// The defaults are 6 for the snap distance and 80 for the grid extension width.
		assertEquals("6", store.getString("snapDistanceX"));
		assertEquals("80", store.getString("extendGridWidth"));
	}

	private static PreferenceDialog open() {
		return sync(() -> {
			// The filter array limits the dialog to this one page.
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(), ID, new String[] { ID }, null);
			// Without blocking, open returns at once and the test can keep driving the dialog.
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	/** The spinner in the row of the label. */
	private static Spinner spinner(PreferenceDialog dialog, String label) {
		// Labels end in a colon; the spinner sits inside the composite that follows the label
		// among its siblings, and if the label is the last child the lookup throws.
		Label l = find(dialog.getShell(), Label.class, x -> x.getText().equals(label + ":"));
		List<Control> row = List.of(l.getParent().getChildren());
		return find((Composite) row.get(row.indexOf(l) + 1), Spinner.class, s -> true);
	}

	/** Open the section as a click on its twistie does. */
	private static void expand(PreferenceDialog dialog, String section) {
		ExpandableComposite c = find(dialog.getShell(), ExpandableComposite.class, x -> x.getText().equals(section));
		ToggleHyperlink toggle = find(c, ToggleHyperlink.class, x -> true);
		Event e = new Event();
		e.button = 1;
		// Both MouseDown and MouseUp are sent with button 1, as a real click produces them.
		toggle.notifyListeners(SWT.MouseDown, e);
		toggle.notifyListeners(SWT.MouseUp, e);
		assertTrue(c.isExpanded());
	}

	/** Type into the control as a user does, replacing its text. */
	private static void type(Control c, String text) {
		run(() -> {
			// Posted key events go to the focused control, so the shell is activated and the
			// spinner focused first.
			c.getShell().forceActive();
			c.forceFocus();
		});
		// Ctrl+A selects the current text so the typed characters replace it.
		post(SWT.CTRL, true);
		post('a', true);
		post('a', false);
		post(SWT.CTRL, false);
		for (char ch : text.toCharArray()) {
			post(ch, true);
			post(ch, false);
		}
		// Posted events are handled later, so the test polls until the spinner shows the text; the
		// control must be a Spinner.
		waitUntil("typed " + text, () -> sync(() -> ((Spinner) c).getText().equals(text)));
	}

	private static void post(int key, boolean down) {
		Event e = new Event();
		e.type = down ? SWT.KeyDown : SWT.KeyUp;
		// Ctrl is sent as a key code, and every other key as a character.
		if (key == SWT.CTRL)
			e.keyCode = key;
		else
			e.character = (char) key;
		run(() -> Display.getDefault().post(e));
	}

	private static void set(Spinner spinner, int value) {
		spinner.setSelection(value);
		// setSelection fires no listener, so Modify is sent by hand so the page revalidates and
		// stores the value.
		spinner.notifyListeners(SWT.Modify, null);
	}
}
