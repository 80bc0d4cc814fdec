/*
 * Checks the Panel Designer's property sheet for one and for several selected components: which
 * rows appear, how a row error shows on the row, its group header and the whole sheet, and how
 * edits and undo reach every selected component. rows() selects components in the designer tree
 * and reads the row prompts. icon() finds a row's node icon or the icon of the group header. The
 * last part changes a property outside the sheet and waits for the row to show it.
 */
package com.zaltenex.prop;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUILabel;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J23: rows of the property sheet for one or several components, their error decoration and live refresh (Panel Designer). */
@ExtendWith(BehindTheGate.class)
class PropertySheetTest {
	/**
	 * Set by the test and closed after each test, together with any other open editor.
	 */
	private IEditorPart editor;

	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	/** UI thread: select the components in the designer's tree and return the prompts of the sheet's rows. */
	private List<String> rows(String... names) {
		// Several names select several tree items at once, as a click with Ctrl does, so the sheet
		// shows only the rows they share.
		PropEditorsUI.select(Stream.of(names).map(n -> item(tree(editor).getItems(), n)).toArray(TreeItem[]::new));
		return all(sheet(editor), MultiPropLabel.class, x -> true).stream().map(MultiPropLabel::getText).toList();
	}

	/** UI thread: the node icon of a row, or of the header of its group. */
	private PropertyNodeIcon icon(String prompt, boolean header) {
		MultiPropLabel label = find(sheet(editor), MultiPropLabel.class, x -> prompt.equals(x.getText()));
		List<Control> c = List.of(label.getParent().getChildren());
		// The node icon sits right before its label among the siblings.
		int i = c.indexOf(label) - 1;
		// For the header, this steps back until the control right after index i is a CLabel, so
		// the control returned is the one just before that CLabel.
		while (header && !(c.get(i + 1) instanceof CLabel))
			i--;
		return (PropertyNodeIcon) c.get(i);
	}

	@Test
	void sharedRowsErrorsAndRefresh() throws Exception {
		var file = panel(moduleProject("d1sheet"), "p", new EUIButton(Atom.get("b1")), new EUIButton(Atom.get("b2")), new EUILabel(Atom.get("l1")));
		editor = sync(() -> IDE.openEditor(page(), file));
		List<String> one = sync(() -> rows("b1"));
		assertTrue(one.containsAll(List.of("Name", "Title", "On selection")), one.toString());
		run(() -> {
			Text name = find(row(sheet(editor), "Name"), Text.class, x -> true);
			// A leading space makes the name invalid; setText alone runs the Modify listeners, so
			// the error shows without leaving the field.
			name.setText(" b1");
			assertEquals(2, icon("Name", false).getErrorLevel());
			assertEquals(2, icon("Name", true).getErrorLevel(), "the header of the group shows the error of a row");
			assertEquals(2, sheet(editor).getSeverity());
			// Focusing the row's editor is needed before getFocusedBaseEditor can return it and
			// give its error text.
			sheet(editor).setFocus(sheet(editor).getEditedProperties()[0], -1, "$");
			assertEquals("A name is required, without leading or trailing spaces", ((BaseEditor<?, ?>) sheet(editor).getFocusedBaseEditor()).getError());
			// Restoring the valid name must clear the error level on both the row and the sheet.
			name.setText("b1");
			assertEquals(0, icon("Name", false).getErrorLevel());
			assertEquals(0, sheet(editor).getSeverity());
		});
		// Mixing a button and a label keeps only the shared Title row; Name and the button-only On
		// selection row disappear.
		List<String> labelToo = sync(() -> rows("b1", "l1"));
		assertTrue(labelToo.contains("Title") && !labelToo.contains("Name") && !labelToo.contains("On selection"), labelToo.toString());

		List<String> buttons = sync(() -> rows("b1", "b2"));
		// With two buttons, On selection is shared, but Name is still hidden because each
		// component has its own name.
		assertTrue(buttons.contains("On selection") && !buttons.contains("Name"), buttons.toString());
		PropCnr[] both = sync(() -> sheet(editor).getEditedProperties());
		run(() -> {
			Text title = find(row(sheet(editor), "Title"), Text.class, x -> true);
			title.setText("Hello");
			// DefaultSelection commits the typed title, writing it into every edited component.
			title.notifyListeners(SWT.DefaultSelection, new Event());
		});
		for (PropCnr b : both)
			assertEquals("Hello", ((KString) b.getProp("title").getPropValue()).getRawString());
		// A single undo must take the title away from both components, so the write to several
		// components counts as one step.
		run(() -> command(editor, IWorkbenchCommandConstants.EDIT_UNDO));
		for (PropCnr b : both)
			assertNull(b.getProp("title"), "one undo step for both");

		// a change made elsewhere reaches the row (ContainerListener)
		sync(() -> rows("b1", "b2"));
		// Only the second button gets the new title, so the two selected components now hold
		// different titles.
		run(() -> both[1].addProp2(new KStringProp(Atom.get("title"), new KString(KString.Type.PLAIN, "Hi", false))));
		// The listener updates the row later; the prompt gains " *" because the selected
		// components differ.
		waitUntil("the row showing the new title, marked as differing", () -> "Hi".equals(find(row(sheet(editor), "Title *"), Text.class, x -> true).getText()));
	}
}
