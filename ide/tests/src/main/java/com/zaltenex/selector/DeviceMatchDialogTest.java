/*
 * Drives the selector editor's Device match dialog in two rounds. First, a saved selector with two
 * string rules is opened, and its first rule is renamed through Change. Then adding a name that is
 * already a rule must raise an error and leave the saved rules as they were. Both rounds keep the
 * same order: start the menu choice with later, find the dialog with shell, act on it on the UI
 * thread, press OK, and pass the same handle to done.
 */
package com.zaltenex.selector;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.swt.IzFilter;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J23: pick a device-match name in the selector editor's Device match dialog; a name that is a rule already is refused. */
@ExtendWith(BehindTheGate.class)
class DeviceMatchDialogTest {
	/**
	 * Closes every editor without saving after each test, so an editor left open by a failed
	 * assertion is gone before the next test.
	 */
	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void changeARuleAndRefuseADuplicate() throws Exception {
		// The rule names are the props' atoms; their values are left empty.
		EditorSelector selector = new EditorSelector(Atom.DATA_CONTAINER);
		selector.addProp2(new StringProp(Atom.get("iPad"), ""));
		selector.addProp2(new StringProp(Atom.get("Android"), ""));
		IFile file = save(moduleProject("B23Selector"), "selector/devices.iziselector", selector);
		openEditor(file, SelectorEditor.ID);
		// The rules table is the first table whose first column is headed Device match.
		Table rules = sync(() -> find(page().getWorkbenchWindow().getShell(), Table.class, t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals("Device match")));
		// Selecting row 0 and clicking it gives the Change menu item a rule to work on.
		run(() -> {
			rules.setSelection(0);
			click(rules);
		});
		// The array returned by later is the handle that ties the shell lookup and the final done
		// to this menu choice.
		Object[] change = later(() -> {
			choose(menuItem(rules.getMenu(), "Change device match..."));
			return null;
		});
		Shell dialog = shell("Device match", change);
		run(() -> {
			Table devices = find(dialog, Table.class, t -> true);
			assertEquals("iPad", devices.getSelection()[0].getText(0), "the rule's name is selected");
			assertFalse(button(dialog, "OK").isEnabled(), "the name is unchanged");
			// Typing into the filter's text changes the list, which is polled for below rather
			// than read at once.
			find(find(dialog, IzFilter.class, f -> true), Text.class, t -> true).setText("Device");
		});
		// The expected list keeps names that do not contain Device, and its order ignores case:
		// Desktop, iPad, iPhone, Phone, Tablet, whereas a case-sensitive order would put Phone and
		// Tablet before iPad.
		waitUntil("the filtered list, sorted by name", () -> sync(() -> names(find(dialog, Table.class, t -> true)))
				.equals(List.of("Desktop", "iPad", "iPhone", "Phone", "Tablet")));
		run(() -> {
			Table devices = find(dialog, Table.class, t -> true);
			// The index comes from the current filtered list. The click copies the name into the
			// text field whose hint begins with type.
			devices.setSelection(names(devices).indexOf("iPhone"));
			click(devices);
			assertEquals("iPhone", find(dialog, Text.class, t -> t.getMessage().startsWith("type")).getText());
		});
		press(dialog, "OK");
		done(change);
		EditorSelector edited = data(file);
		assertNotNull(edited.getProp("iPhone"));
		// iPhone is present and iPad is gone, so Change replaced the rule instead of adding one.
		assertNull(edited.getProp("iPad"));

		Object[] add = later(() -> {
			choose(menuItem(rules.getMenu(), "Add device match..."));
			return null;
		});
		Shell again = shell("Device match", add);
		run(() -> {
			Table devices = find(again, Table.class, t -> true);
			devices.setSelection(names(devices).indexOf("iPhone"));
			click(devices);
		});
		press(again, "OK");
		// A one-element array lets the lambda hand out the shell it finds, because a captured
		// local must be effectively final.
		Shell[] error = new Shell[1];
		waitUntil("the error", () -> (error[0] = sync(() -> {
			// Every visible shell is searched for a label with the exact refusal text; returning
			// null keeps the wait polling.
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && find(s, Label.class, l -> l.getText().equals("The selector already has a rule for \"iPhone\".")) != null)
					return s;
			return null;
		})) != null);
		press(error[0], "OK");
		done(add);
		// Two rules remain, iPhone and Android from the first round, so the refused name added no
		// third.
		assertEquals(2, edited.getProps(StringProp.class).length, "no rule added");
	}

	/**
	 * Returns the texts of column 0 in row order; an empty table gives an empty list.
	 */
	private static List<String> names(Table table) {
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getItems())
			names.add(item.getText(0));
		return names;
	}

}
