/*
 * Tests the colour rows of the property sheet in the editor of a palette colour file. Before each
 * test, a file is written with only the light colour set and opened, and its property sheet is
 * kept for later lookups. The tests change colours through the modal chooser dialog, the row's
 * menu and the right-click drop-down chooser. They read each row's shown value, save the editor to
 * check the XML written, and use undo or Escape to check that the earlier value comes back.
 */
package com.zaltenex.prop.editor;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.prop.editor.color.swt.SwatchGridCanvas;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.ide.IDE;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The colour rows of the property sheet (ColorPropEditor), in the Palette Color Editor of a palette colour file. */
@ExtendWith(BehindTheGate.class)
class ColorPropEditorTest {
	private IFile file;
	private IEditorPart editor;
	private Composite sheet;

	@BeforeEach
	void openPaletteColor() throws Exception {
		// Only "light" is set, so the "Dark" row starts without a value and its first value comes
		// from the dialog.
		EditorPaletteColor c = new EditorPaletteColor(Atom.DATA_CONTAINER);
		c.addProp2(new ColorProp(Atom.get("light"), new GColor(0xFF336699, true)));
		file = write(moduleProject("d1colors"), "iiziModule/style/brand.izistyle", c);
		editor = sync(() -> IDE.openEditor(page(), file));
		sheet = sync(() -> sheet(editor));
	}

	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	private String value(String prompt) {
		// A row holds an empty swatch label and a label with the value text; this reads the
		// non-empty one.
		return sync(() -> find(row(sheet, prompt), IZ_Label.class, l -> !l.getText().isEmpty()).getText());
	}

	/**
	 * Saves the editor, then reads the file after refreshing it, so the XML reflects the editor's
	 * current state.
	 */
	private String saved() throws Exception {
		run(() -> editor.doSave(null));
		return content(file);
	}

	private static Shell dropDown() {
		// The drop-down is found as the visible shell that holds a ColorChooserComposite;
		// orElseThrow fails the test when none is open.
		return sync(() -> Stream.of(display().getShells()).filter(s -> s.isVisible() && !all(s, ColorChooserComposite.class, x -> true).isEmpty())
				.findFirst().orElseThrow());
	}

	/** D1-J1, J2 from the row: the dialog of a double-click and the "Inherited color" item write the property; Undo restores it. */
	@Test
	void dialogAndInheritedItemWriteTheColour() throws Exception {
		assertEquals("#336699  51,102,153  transp 0%", value("Light"));
		// The double-click opens a modal dialog whose loop blocks the UI thread, so it goes
		// through open() and the dialog is driven while it runs.
		var dialog = open(() -> {
			mouse(row(sheet, "Dark"), SWT.MouseDoubleClick, 1);
			return null;
		});
		Shell chooser = shell("Color chooser");
		run(() -> {
			// The hex is typed with alpha first: 80 is 128 of 255, about 49.8 % transparent, so
			// the shown value must start with "transp 49".
			type(find(chooser, ColorChooserComposite.class, x -> true).getHexField(), "80FF0000");
			click(button(chooser, "OK"));
		});
		// Waits for the double-click's handler to return after OK has closed the dialog.
		result(dialog);
		assertTrue(value("Dark").startsWith("#FF0000  255,0,0  transp 49"), value("Dark"));
		run(() -> choose(find(row(sheet, "Light"), org.eclipse.swt.widgets.Button.class, x -> true), "Inherited color"));
		assertEquals("inherit", value("Light"));
		String xml = saved();
		// The file gives the same colour as #FF000080, with alpha last, and "inherit" for the
		// inherited light colour.
		assertTrue(xml.contains("<ColorProp name=\"light\">inherit</ColorProp>") && xml.contains("<ColorProp name=\"dark\">#FF000080</ColorProp>"), xml);
		// One undo takes back only the last change, the inherited item, so the light colour shows
		// its first value again.
		run(() -> command(editor, IWorkbenchCommandConstants.EDIT_UNDO));
		assertEquals("#336699  51,102,153  transp 0%", value("Light"));
	}

	/** D1-J3: a right click on the swatch opens the drop-down chooser: picks apply at once, Escape restores, Enter keeps. */
	@Test
	void dropDownAppliesLiveAndEscapeRestores() throws Exception {
		// Button 3 on the empty swatch label is the right click that opens the drop-down.
		run(() -> mouse(find(row(sheet, "Light"), IZ_Label.class, l -> l.getText().isEmpty()), SWT.MouseDown, 3));
		Shell dropDown = dropDown();
		int picked = sync(() -> {
			ColorChooserComposite chooser = find(dropDown, ColorChooserComposite.class, x -> true);
			chooser.setSelectedTab(ColorChooserComposite.TAB_SWATCHES);
			SwatchGridCanvas grid = chooser.getSwatchesTab().getPaletteGrid();
			// Clicks the centre of swatch cell 40, so the hit lands inside that cell.
			Rectangle cell = grid.cellBounds(40);
			Event e = new Event();
			e.button = 1;
			e.x = cell.x + cell.width / 2;
			e.y = cell.y + cell.height / 2;
			grid.notifyListeners(SWT.MouseDown, e);
			return grid.cellColor(40);
		});
		// The mask drops the alpha byte, leaving the six RGB hex digits the row shows first.
		assertTrue(value("Light").startsWith(String.format("#%06X", picked & 0xFFFFFF)), value("Light"));
		run(() -> traverse(find(dropDown, ColorChooserComposite.class, x -> true).getHexField(), SWT.TRAVERSE_ESCAPE));
		// Escape must both dispose the drop-down and put the value it had before the drop-down
		// opened back in place.
		assertTrue(sync(dropDown::isDisposed));
		assertEquals("#336699  51,102,153  transp 0%", value("Light"));

		run(() -> mouse(find(row(sheet, "Light"), IZ_Label.class, l -> l.getText().isEmpty()), SWT.MouseDown, 3));
		run(() -> {
			ColorChooserComposite c = find(dropDown(), ColorChooserComposite.class, x -> true);
			// The drop-down is looked up again, because the first one was disposed by Escape.
			type(c.getHexField(), "00FF00");
			// Return closes the drop-down and keeps the typed colour, so the saved file holds it.
			traverse(c.getHexField(), SWT.TRAVERSE_RETURN);
		});
		assertEquals("#00FF00  0,255,0  transp 0%", value("Light"));
		assertTrue(saved().contains("<ColorProp name=\"light\">#00FF00</ColorProp>"));
	}
}
