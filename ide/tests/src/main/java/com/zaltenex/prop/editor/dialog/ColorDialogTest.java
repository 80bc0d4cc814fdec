/*
 * Opens the modal colour chooser on the workbench window and drives its ColorChooserComposite
 * through hex entry, the swatch grid, the tab folder, the alpha spinner and the palette table.
 * Each dialog is opened without blocking and its shell is found by title. Its widgets are worked
 * inside sync or run before OK or Cancel, and result then yields the colour returned, or null on
 * Cancel. The chooser's preference store carries the last tab and the recent colours from one
 * dialog to the next, which the second half of the first test relies on.
 */
package com.zaltenex.prop.editor.dialog;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.color.prop.EditorPaletteColor;
import com.zaltenex.prop.editor.color.swt.ColorChooserComposite;
import com.zaltenex.prop.editor.color.swt.DesignerChooserEnvironment;
import com.zaltenex.prop.editor.color.swt.RecentColors;
import com.zaltenex.prop.editor.color.swt.SwatchGridCanvas;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J2: the modal "Color chooser" (ColorDialog with ColorChooserComposite) on the workbench window. */
@ExtendWith(BehindTheGate.class)
class ColorDialogTest {
	/**
	 * Any chooser in the shell matches, so each dialog must hold just one for the lookups to reach
	 * the right widget.
	 */
	private static ColorChooserComposite chooser(Shell s) {
		return find(s, ColorChooserComposite.class, x -> true);
	}

	/** Swatch, tab and alpha choices; the tab and the recent swatches are kept as preferences; a bad hex text is refused. */
	@Test
	void swatchTabAndAlphaChoices() throws Exception {
		var dialog = open(() -> new ColorDialog(workbenchShell(), 0xFF336699, true, null, null).open());
		Shell s = shell("Color chooser");
		IPreferenceStore prefs = DesignerChooserEnvironment.getInstance().getPreferenceStore();
		int swatch = sync(() -> {
			ColorChooserComposite c = chooser(s);
			assertEquals("336699", c.getHexField().getText());
			// Five digits are not a colour, so the field must fall back to the six digits of the
			// current colour.
			type(c.getHexField(), "12345");
			assertEquals("336699", c.getHexField().getText(), "an unreadable hex text gives way to the colour");
			c.setSelectedTab(ColorChooserComposite.TAB_SWATCHES);
			SwatchGridCanvas grid = c.getSwatchesTab().getPaletteGrid();
			// The press lands at (x+1, y+1), just inside the cell's top-left corner, so it hits
			// cell 75 and not a border.
			Rectangle cell = grid.cellBounds(75);
			Event e = new Event();
			e.button = 1;
			e.x = cell.x + 1;
			e.y = cell.y + 1;
			grid.notifyListeners(SWT.MouseDown, e);
			// Return after the press must pick the swatch without confirming, so the dialog stays
			// open.
			traverse(grid, SWT.TRAVERSE_RETURN);
			assertFalse(s.isDisposed(), "Enter on a swatch picks it and leaves the dialog open");
			// Setting a selection in code sends no event, so Selection is raised by hand for the
			// chooser to register the RGB tab.
			c.getTabFolder().setSelection(ColorChooserComposite.TAB_RGB);
			c.getTabFolder().notifyListeners(SWT.Selection, new Event());
			// The same holds for the spinner: alpha 128 only takes effect once the Selection event
			// is sent.
			c.getAlphaSpinner().setSelection(128);
			c.getAlphaSpinner().notifyListeners(SWT.Selection, new Event());
			click(button(s, "OK"));
			// The cell's colour is read on the UI thread so the checks below compare against
			// whatever the grid actually holds.
			return grid.cellColor(75);
		});
		// Alpha 128 is 0x80, so the expected value keeps the swatch's RGB bits and puts 0x80 in
		// the top byte; a swatch 0xFF112233 gives 0x80112233.
		assertEquals(0x80000000 | swatch & 0xFFFFFF, result(dialog).getColor());
		assertEquals(ColorChooserComposite.TAB_RGB, prefs.getInt(ColorChooserComposite.PREF_LAST_TAB));
		// The recent list must start with the new swatch as eight upper-case hex digits with full
		// alpha, e.g. FF112233, although the dialog returned it half transparent.
		assertTrue(prefs.getString(RecentColors.PREF_KEY).startsWith(String.format("%08X", swatch | 0xFF000000)), prefs.getString(RecentColors.PREF_KEY));

		// -1 without transparency opens on the last confirmed colour, opaque; Cancel gives null
		dialog = open(() -> new ColorDialog(workbenchShell(), -1, false, null, null).open());
		Shell s2 = shell("Color chooser");
		run(() -> {
			// The hex field shows only the RGB part of the last colour as six digits, without the
			// alpha chosen the last time.
			assertEquals(String.format("%06X", swatch & 0xFFFFFF), chooser(s2).getHexField().getText());
			assertEquals(ColorChooserComposite.TAB_RGB, chooser(s2).getSelectedTab());
			click(button(s2, "Cancel"));
		});
		assertNull(result(dialog));
	}

	/** A palette colour of a loaded module chosen on the Palette tab is returned as a reference to it. */
	@Test
	void paletteRowGivesAReference() throws Exception {
		EditorPaletteColor c = new EditorPaletteColor(Atom.DATA_CONTAINER);
		c.addProp2(new ColorProp(Atom.get("light"), new GColor(0xFF112233, true)));
		write(moduleProject("d1palette"), "iiziModule/style/accent.izistyle", c);
		// The chooser's palette only lists the style once the workspace has loaded the module, so
		// the light colour's hex is waited for before the dialog opens.
		waitUntil("accent in the palette", () -> DesignerChooserEnvironment.getInstance().getPaletteEntries(null).stream()
				.anyMatch(x -> "#112233".equals(com.zaltenex.prop.editor.color.swt.PaletteEntries.hex(x.light(), x.lightResolved()))));
		var dialog = open(() -> new ColorDialog(workbenchShell(), 0xFF000000, true, null, null).open());
		Shell s = shell("Color chooser");
		String ref = sync(() -> {
			ColorChooserComposite chooser = chooser(s);
			chooser.setSelectedTab(ColorChooserComposite.TAB_PALETTE);
			Table t = chooser.getPaletteTab().getTable();
			// Rows are scanned for the one whose second column reads #112233.
			int row = 0;
			while (!"#112233".equals(t.getItem(row).getText(1)))
				row++;
			t.setSelection(row);
			// As with the tabs, the table's Selection event is raised by hand so the chooser takes
			// the row's colour into the hex field.
			t.notifyListeners(SWT.Selection, new Event());
			assertEquals("112233", chooser.getHexField().getText());
			click(button(s, "OK"));
			// The reference is read from the palette tab's entry at the same index as the row, so
			// rows and entries must keep the same order.
			return chooser.getPaletteTab().getEntries().get(row).ref();
		});
		GColor color = result(dialog);
		// The dialog must return a reference colour rather than the plain 112233, and that
		// reference must name the accent style.
		assertTrue(color.isReference() && color.getRef().equals(ref) && ref.endsWith("accent"), color + " " + ref);
	}
}
