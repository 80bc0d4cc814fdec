/*
 * Copies two buttons in the Panel Designer's outline and pastes them into the components node,
 * then checks that undo and redo treat the paste as one step. The shared `PropEditorsUI` helpers
 * drive the editor's tree and commands on the UI thread. Afterwards the components are changed
 * directly, outside the history, to check how undo and redo handle an original that was removed
 * and a name that is now taken.
 */
package com.zaltenex.editor;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIButton;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J16: Copy and Paste of components in the Panel Designer paste copies as one undoable step (PastePropsOperation). */
@ExtendWith(BehindTheGate.class)
class PastePropsOperationTest {
	/**
	 * Editors are closed without saving after each test, so the next test opens its panel in a
	 * fresh editor.
	 */
	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	private static List<String> names(PropCnr cnr) {
		// Keeps only the last path segment of each property name, for example "x/comps/b1" becomes
		// "b1". A name with no '/' stays whole, because `lastIndexOf` returns -1 and
		// `substring(0)` keeps everything.
		return Stream.of(cnr.getProps()).map(GProp::getPropName).map(n -> n.substring(n.lastIndexOf('/') + 1)).toList();
	}

	/** Pasted copies get free names; Undo removes them (also when an original is gone meanwhile), Redo refuses a name taken since. */
	@Test
	void pasteUndoRedo() throws Exception {
		// The panel starts with two buttons, b1 and b2, so the pasted copies must take the next
		// free names.
		IFile file = panel(moduleProject("d1paste"), "p", new EUIButton(Atom.get("b1")), new EUIButton(Atom.get("b2")));
		PropEditorPart editor = (PropEditorPart) sync(() -> IDE.openEditor(page(), file));
		PropCnr comps = ((UIPanelBase) editor.editedPropCnr).getCompsCnr();
		// Undo and redo are also called directly on the workbench history in the editor's undo
		// context, so the test can query `canUndo` and `canRedo`.
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		IUndoContext context = (IUndoContext) editor.getUndoContext();
		run(() -> {
			Tree t = tree(editor);
			// Both buttons are selected, copied, and then pasted onto the "comps" node, which is
			// the container that receives the copies.
			select(item(t.getItems(), "b1"), item(t.getItems(), "b2"));
			command(editor, IWorkbenchCommandConstants.EDIT_COPY);
			select(item(t.getItems(), "comps"));
			command(editor, IWorkbenchCommandConstants.EDIT_PASTE);
		});
		// Copies of b1 and b2 get the free names b3 and b4 and are added after the originals.
		assertEquals(List.of("b1", "b2", "b3", "b4"), names(comps));
		run(() -> command(editor, IWorkbenchCommandConstants.EDIT_UNDO));
		// A single undo removes both copies, which shows the paste was recorded as one operation.
		assertEquals(List.of("b1", "b2"), names(comps));
		run(() -> command(editor, IWorkbenchCommandConstants.EDIT_REDO));
		assertEquals(List.of("b1", "b2", "b3", "b4"), names(comps));

		// b1 is removed directly on the container, outside the operation history, so the history
		// still holds the paste.
		run(() -> comps.removeProp2("b1"));
		assertTrue(history.canUndo(context), "the copies can be removed though an original is gone");
		run(() -> history.undo(context, null, null));
		// Undo removes only the copies, b3 and b4, and leaves b2 even though b1 is already gone.
		assertEquals(List.of("b2"), names(comps));
		// A plain string property takes the name b4, which a redone paste would need for its
		// second copy.
		run(() -> comps.addProp2(new StringProp(Atom.get("b4"), "x")));
		// Redo is disabled, and a forced redo reports failure and changes nothing.
		assertFalse(history.canRedo(context), "a copy's name is taken now");
		assertFalse(sync(() -> history.redo(context, null, null).isOK()));
		assertEquals(List.of("b2", "b4"), names(comps));
	}
}
