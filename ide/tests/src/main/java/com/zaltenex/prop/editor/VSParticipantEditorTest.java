/*
 * Drives the Panel Designer's VirtualSpace row end to end. It writes two virtual spaces and a
 * panel into a fresh module project, opens the panel in its editor, and edits the panel's
 * properties through the property sheet. The space is first picked through the row's menu and
 * selection dialog, then replaced by a dropped reference. Each step checks both the panel's link
 * and the space's participants holder, then Undo and a save check what was recorded.
 */
package com.zaltenex.prop.editor;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J14: the VirtualSpace row of a panel in the Panel Designer (VSParticipantEditor). */
@ExtendWith(BehindTheGate.class)
class VSParticipantEditorTest {
	/**
	 * Closing with false discards any edit a failed assertion left behind, so the next test does
	 * not meet a save prompt.
	 */
	@AfterEach
	void close() {
		run(() -> page().closeAllEditors(false));
	}

	/** The VirtualSpace is chosen in the selection dialog, then another one dropped: both sides of the link follow; Undo is one step. */
	@Test
	void selectDropAndUndo() throws Exception {
		ModuleModel model = moduleProject("d1vs");
		write(model, "iiziModule/vs/space1.izivs", new EditorVirtualSpace(Atom.DATA_CONTAINER));
		write(model, "iiziModule/vs/space2.izivs", new EditorVirtualSpace(Atom.DATA_CONTAINER));
		IFile file = write(model, "iiziModule/panel/p.izipanel", new EUIPanel(Atom.DATA_CONTAINER));
		IEditorPart editor = sync(() -> IDE.openEditor(page(), file));
		run(() -> select(tree(editor).getItem(0)));
		PropertyEditor sheet = sync(() -> sheet(editor));
		IVSParticipant panel = (IVSParticipant) sheet.getEditedProperties()[0];

		// The menu choice raises the modal selection dialog, so it goes through open, and
		// result(menu) is only awaited after the dialog has been answered.
		var menu = open(() -> {
			choose(find(row(sheet, "VirtualSpace"), Button.class, x -> true), "&Select VirtualSpace...");
			return null;
		});
		Shell s = shell("Select VirtualSpace");
		run(() -> {
			Tree t = find(s, Tree.class, x -> true);
			select(item(t.getItems(), "space1"));
			click(button(s, "OK"));
		});
		result(menu);
		VirtualSpace space1 = panel.getVirtualSpace();
		assertEquals("vs/space1", space1.getReferencePropName());
		assertTrue(space1.getParticipantsHolder().contains(panel));
		assertEquals("vs/space1", sync(() -> find(row(sheet, "VirtualSpace"), IZ_Label.class, x -> true).getText()));

		run(() -> {
			// Focusing the virtualSpace property makes the sheet's focused editor the row's
			// VSParticipantEditor, so drops can be fed to it directly.
			sheet.setFocus((com.galvedor.prop.GProp<?>) panel, -1, "virtualSpace");
			VSParticipantEditor row = (VSParticipantEditor) sheet.getFocusedBaseEditor();
			// A reference to a panel must leave the link on space1; only the drop of vs/space2
			// below moves it.
			row.onDropInput("panel/p");
			assertEquals(space1, panel.getVirtualSpace(), "a dropped panel is no VirtualSpace");
			row.onDropInput("vs/space2");
		});
		assertEquals("vs/space2", panel.getVirtualSpace().getReferencePropName());
		assertTrue(panel.getVirtualSpace().getParticipantsHolder().contains(panel) && !space1.getParticipantsHolder().contains(panel));
		// One Undo must bring back space1 on both sides, which shows the drop was recorded as a
		// single undoable step.
		run(() -> command(editor, IWorkbenchCommandConstants.EDIT_UNDO));
		assertEquals(space1, panel.getVirtualSpace());
		assertTrue(space1.getParticipantsHolder().contains(panel));
		// Saving writes the undone state, so the file must hold vs/space1 as an element's text.
		run(() -> editor.doSave(null));
		assertTrue(content(file).contains(">vs/space1<"), content(file));
	}
}
