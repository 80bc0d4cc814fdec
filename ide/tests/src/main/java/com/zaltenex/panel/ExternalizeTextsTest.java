/*
 * Checks that Externalize texts moves the texts of the marked components into the panel's default
 * text table and turns them into references. The test saves an English text table and a
 * three-component panel that names it, then opens the editor and marks two components. It works
 * the dialog: with every row unchecked, OK is disabled; with every row checked again, pressing OK
 * applies. It then reads both files' data to check the moved texts, the references, the unmarked
 * component and a single undo that reverts both files.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J14: Externalize texts of the marked components into the panel's default text table, from the designer's context menu. */
@ExtendWith(BehindTheGate.class)
class ExternalizeTextsTest {
	/**
	 * Closes every editor without saving, so the next test starts with no open editors.
	 */
	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void markedTextsMoveToTheDefaultTextTable() throws Exception {
		IProject project = moduleProject("B14Texts");
		EditorTextTable table = new EditorTextTable(Atom.DATA_CONTAINER);
		// The table gets a language code before it is saved; the dialog writes into this file.
		table.addProp2(new StringProp(Atom.get(TextTable.LANGUAGE_CODE), "en"));
		IFile tableFile = save(project, "text/texts.izitext", table);
		EUIPanel panel = panel("button1", "label1", "button2");
		// The default table is named by its path without the .izitext extension, and the dialog
		// title repeats this path.
		panel.setDefaultTextTable("text/texts");
		PanelEditor editor = open(save(project, "panel/texts.izipanel", panel));
		mark(editor, "button1", "label1");
		// The menu choice opens the dialog and is wrapped in later; its handle is kept and passed
		// to done only after the dialog is answered.
		Object[] action = later(() -> {
			choose(menuItem(editor.browser.getMenu(), "Externalize texts..."));
			return null;
		});
		Shell dialog = shell("Externalize texts to text/texts", action);
		run(() -> {
			Table rows = find(dialog, Table.class, t -> true);
			// There is one row per marked component, and each key is the component name plus
			// "_$text", so button1 gives button1_$text.
			assertEquals(2, rows.getItemCount());
			assertEquals("button1_$text", rows.getItem(0).getText(0));
			// Every row is unchecked so the dialog's empty-selection state can be checked: a
			// message is shown and OK is disabled.
			for (TableItem row : rows.getItems())
				check(row, false);
			assertNotNull(find(dialog, Label.class, l -> l.getText().equals("No text is checked")));
			assertFalse(button(dialog, "OK").isEnabled());
			// Every row is checked again so OK is enabled and both texts are moved.
			for (TableItem row : rows.getItems())
				check(row, true);
		});
		press(dialog, "OK");
		done(action);
		// Both results are read from the files: the table file, and the panel file reached through
		// the editor input.
		EditorTextTable texts = data(tableFile);
		EUIPanel edited = data(editor.getEditorInput().getAdapter(IFile.class));
		assertEquals("Text of button1", ((KStringProp) texts.getProp("button1_$text")).getKString().getRawString());
		assertEquals("Text of label1", ((KStringProp) texts.getProp("label1_$text")).getKString().getRawString());
		// A moved text becomes "{#" + table path + "/" + key + "}", so text/texts with
		// button1_$text gives {#text/texts/button1_$text}.
		assertEquals("{#text/texts/button1_$text}", text(edited, "button1"));
		assertEquals("Text of button2", text(edited, "button2"), "not marked");
		// A single undo, run through the editor site's handler service, must revert both the panel
		// text and the new table entry.
		run(() -> editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.undo", null));
		assertEquals("Text of button1", text(edited, "button1"));
		assertNull(texts.getProp("button1_$text"));
	}

	/**
	 * Sends the Selection event with the CHECK detail that a user's click would send, because
	 * setChecked on its own notifies no listener.
	 */
	private static void check(TableItem row, boolean checked) {
		row.setChecked(checked);
		Event e = new Event();
		e.item = row;
		e.detail = SWT.CHECK;
		row.getParent().notifyListeners(SWT.Selection, e);
	}

	private static String text(EUIPanel panel, String comp) {
		// Reads the raw string of the component's "$text" property; the casts fail if the
		// component or that property has another type.
		return ((KStringProp) ((com.galvedor.prop.PropCnr) panel.getCompsCnr().getProp(comp)).getProp("$text")).getKString().getRawString();
	}
}
