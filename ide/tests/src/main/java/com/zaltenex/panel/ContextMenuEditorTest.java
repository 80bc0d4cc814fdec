/*
 * Drives the context menu editor through its tool bar the way a user would: a saved menu file
 * holding an item and a separator is opened, an item is added and moved up, the file is saved, and
 * two undos bring back the first order. The helpers read the item names in container order and map
 * a name to the designer object that the selection provider hands out. With these, the checks
 * compare model order and selection without reaching into the editor. Tool clicks and the save run
 * on the UI thread inside run blocks, while the saved file is read on the test thread.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J18: the Context Menu Editor: add a menu item, move it up, save, undo; Move up is disabled on the first item. */
@ExtendWith(BehindTheGate.class)
class ContextMenuEditorTest {
	@AfterEach
	void close() {
		// Closing without saving after each test keeps one test's editor and its dirty state from
		// holding the shared workbench page in the next.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void addMoveSaveAndUndoMenuItems() throws Exception {
		EUIContextMenu menu = new EUIContextMenu(Atom.DATA_CONTAINER);
		menu.getCompsCnr().addProp2(new EUIMenuItem(Atom.get("open")));
		menu.getCompsCnr().addProp2(new EUIMenuSeparator(Atom.get("sep")));
		IFile file = save(moduleProject("B18Menu"), "panel/popup.izipanel", menu);
		IEditorPart editor = openEditor(file, ContextMenuEditor.ID);
		assertInstanceOf(ContextMenuEditor.class, editor, "the editor of a UIContextMenu file");
		EUIContextMenu edited = data(file);
		run(() -> {
			click(tool("Add a menu item"));
			// The new item is appended after the two existing ones and named "item", so the order
			// becomes open, sep, item.
			assertEquals(List.of("open", "sep", "item"), names(edited));
			assertEquals(List.of(designer(edited, "item")), editor.getSite().getSelectionProvider().getSelection() instanceof StructuredSelection s ? s.toList() : null,
					"the new item is selected");
			// With "item" selected at index 2, moving it up swaps it with "sep", which gives open,
			// item, sep.
			click(tool("Moves the item up"));
			assertEquals(List.of("open", "item", "sep"), names(edited));
			editor.doSave(null);
			editor.getSite().getSelectionProvider().setSelection(new StructuredSelection(designer(edited, "open")));
			// With the first entry selected, the tool must be disabled, since index 0 has nothing
			// above it.
			assertFalse(tool("Moves the item up").isEnabled(), "the first item cannot move up");
		});
		String saved = new String(file.getContents().readAllBytes());
		// The (?s) flag lets .* cross line breaks, so the pattern only checks that the three names
		// appear in this order.
		assertTrue(saved.matches("(?s).*\"open\".*\"item\".*\"sep\".*"), saved);
		IHandlerService handlers = editor.getSite().getService(IHandlerService.class);
		run(() -> {
			// The two undos revert the move and then the add, so only open and sep are left; the
			// save in between does not stop them.
			handlers.executeCommand("org.eclipse.ui.edit.undo", null);
			handlers.executeCommand("org.eclipse.ui.edit.undo", null);
		});
		assertEquals(List.of("open", "sep"), names(edited));
	}

	private static ToolItem tool(String toolTip) {
		return toolItem(page().getWorkbenchWindow().getShell(), toolTip);
	}

	private static List<String> names(EUIContextMenu menu) {
		List<String> names = new ArrayList<>();
		for (GProp<?> p : menu.getCompsCnr().getProps())
			names.add(p.getPropName());
		return names;
	}

	private static Object designer(EUIContextMenu menu, String name) {
		// The editor's selection holds this designer object, which is why the selection check
		// compares against it.
		return ((IPropDesigner) menu.getCompsCnr().getProp(name)).getDesigner();
	}
}
