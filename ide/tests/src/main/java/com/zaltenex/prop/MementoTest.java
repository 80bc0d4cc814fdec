/*
 * Checks that the Panel Designer's view state can be saved into a property container through
 * MementoPropAdapter, written to a file, loaded again and used to restore the tree selection. The
 * editor writes its state into an empty container. A second adapter over the same container reads
 * the state back. After the file round trip the loaded copy must give the same values. The restore
 * step first selects a different item, so the test only passes if the saved selection is applied.
 */
package com.zaltenex.prop;

import static com.zaltenex.prop.PropEditorsUI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** D1-J18: the view state of the Panel Designer kept in properties (MementoPropAdapter, MementoPropCnr), saved in a file and restored. */
@ExtendWith(BehindTheGate.class)
class MementoTest {
	@Test
	void viewStateInPropertiesSurvivesAFile() throws Exception {
		ModuleModel model = moduleProject("d1memento");
		// Two buttons give the tree two items, so the restored selection can be told apart from
		// the current one.
		IFile panel = panel(model, "p", new EUIButton(Atom.get("b1")), new EUIButton(Atom.get("b2")));
		PropEditorPart editor = (PropEditorPart) sync(() -> IDE.openEditor(page(), panel));
		try {
			EditorPropCnr state = new EditorPropCnr(Atom.get("viewState"));
			run(() -> {
				// b2 is selected before saving, so the saved tree selection must name it.
				select(item(tree(editor).getItems(), "b2"));
				editor.saveState(new MementoPropAdapter(state));
			});
			// A fresh adapter over the same container still sees the state, so the values are held
			// in the properties and not in the adapter.
			IMemento saved = new MementoPropAdapter(state);
			assertNotNull(saved.getString("sash.main"));
			IMemento view = saved.getChild("designerViewState");
			assertTrue(view instanceof MementoPropCnr && view.getInteger("zoom") != null && view.getBoolean("selectionFromComponents") != null);
			// Keys that were never stored give null instead of throwing or a default value.
			assertNull(view.getFloat("none"));
			assertNull(view.getBoolean("none"));
			assertTrue(saved.getChild("treeSelection").getTextData().contains("b2"));

			IFile file = model.getProject().getFile("viewState.xml");
			Activator.savePropertiesFile(state, file, null);
			PropCnr loaded = Activator.loadPropertiesFile(file);
			IMemento reloaded = new MementoPropAdapter(loaded);
			assertEquals(saved.getChild("treeSelection").getTextData(), reloaded.getChild("treeSelection").getTextData());
			// Exactly one child of this type after reloading, so loading does not duplicate
			// children.
			assertEquals(1, ((MementoPropAdapter) reloaded).getChildren("designerViewState").length);
			assertEquals("designerViewState", reloaded.getChildren()[0].getType());
			reloaded.getChild("designerViewState").putInteger("zoom", 3);
			// Even after the zoom is changed through the reloaded adapter, the loaded tree must
			// still count as equal to the original.
			assertTrue(loaded.equalsTree(state), "a changed view state is no change of the content");

			run(() -> {
				// b1 is selected first, so seeing b2 afterwards proves that restoreTree changed
				// the selection.
				select(item(tree(editor).getItems(), "b1"));
				PropHelper.restoreTree(panel, reloaded, "treeSelection", (FilteredCommonViewer) editor.getTargetViewer(),
						((DesignerProp) tree(editor).getItem(0).getData()).getPropCnr());
				assertEquals("b2", tree(editor).getSelection()[0].getText());
			});
		} finally {
			// Editors are closed without saving, so the panel file stays as it was written.
			run(() -> page().closeAllEditors(false));
		}
	}
}
