/*
 * Checks that the design page's marks survive a reload of the page and a close and reopen of the
 * editor from a saved memento, and that the print command reaches the page. Marks are compared in
 * two places: in the editor's list of marked components, and in the page's DOM by the izMarked
 * class, both read as component names. The restart is simulated by writing the editor state to an
 * XMLMemento, changing the stored marks, and opening the editor again with that memento. For
 * printing, window.print in the page is replaced with a counter.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J16 and B-J17: reload the design page keeping its view state (also across a restart); print it. */
@ExtendWith(BehindTheGate.class)
class DesignerViewTest {
	@AfterEach
	void close() {
		// Closing without saving keeps open editors from carrying over into the next test.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void reloadAndRestartKeepTheMarks() throws Exception {
		IFile file = save(moduleProject("B16Reload"), "panel/reload.izipanel", panel("button1", "label1", "button2"));
		PanelEditor editor = open(file);
		mark(editor, "label1", "button2");
		// The old client editor is kept so the reload can be detected, since reloading replaces it
		// with a new instance.
		ClientSideEditor before = sync(editor::getClientEditor);
		run(() -> choose(menuItem(dropDown(toolItem(editor.browser, "Reload and Refresh Panel Designer")), "Reload JavaScript Panel Designer")));
		waitUntil("the reloaded page", () -> sync(() -> editor.getClientEditor() != before && editor.getClientEditor().isReady()));
		// The marks must come back both in the page and in the editor, in the order they were
		// made.
		waitUntil("the marks back in the page", () -> List.of("label1", "button2").equals(pageMarks(editor)));
		assertEquals(List.of("label1", "button2"), marks(editor));

		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		IMemento editorState = memento.createChild("editorState");
		run(() -> editor.saveState(editorState));
		IMemento state = editorState.getChild("designerViewState");
		// Marks are stored as paths under "comps/", joined by a tab, one per marked component.
		assertEquals("comps/label1\tcomps/button2", state.getString("marks"));
		// Storing a missing component next to button1 checks that the restore drops a path that no
		// longer resolves.
		state.putString("marks", "comps/gone\tcomps/button1");
		IEditorInput input = editor.getEditorInput();
		run(() -> page().closeEditor(editor, false));
		// MATCH_NONE opens a new editor instead of reusing one, and the memento is handed over as
		// on a workbench restart.
		IEditorReference[] reopened = sync(() -> page().openEditors(new IEditorInput[] { input }, new String[] { PanelEditor.class.getName() },
				new IMemento[] { memento }, IWorkbenchPage.MATCH_NONE, 0));
		// The true argument makes the reference restore the editor now.
		PanelEditor restarted = (PanelEditor) sync(() -> reopened[0].getEditor(true));
		waitUntil("the restored marks", () -> List.of("button1").equals(pageMarks(restarted)));
		assertEquals(List.of("button1"), marks(restarted), "a mark of a component that is gone is left out");
	}

	@Test
	void printAsksThePageToPrint() throws Exception {
		PanelEditor editor = open(save(moduleProject("B17Print"), "panel/print.izipanel", panel("button1")));
		// The replacement keeps a print dialog from opening and counts the calls in
		// window.izPrinted.
		run(() -> editor.browser.execute("window.print=function(){window.izPrinted=(window.izPrinted||0)+1;}"));
		run(() -> {
			// The print command goes by the active part, so the designer is activated first.
			page().activate(editor);
			editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.print", null);
		});
		// Numbers returned by the browser's evaluate arrive as Double, so the count is compared
		// with 1.0.
		waitUntil("the page's print", () -> Double.valueOf(1).equals(sync(() -> editor.browser.evaluate("return window.izPrinted;"))));
	}

	private static List<String> marks(PanelEditor editor) {
		return sync(() -> {
			List<String> names = new ArrayList<>();
			for (var d : editor.getMarkedComponents())
				names.add(((UIComp) d.getPropCnr()).getPropName());
			return names;
		});
	}

	/** The components the page shows marked. */
	private static List<String> pageMarks(PanelEditor editor) {
		Object[] names = sync(() -> (Object[]) editor.browser.evaluate(
				"return [].map.call(document.querySelectorAll('.izMarked'),function(e){return e.firstChild.firstChild.textContent.trim();});"));
		// A null result gives an empty list, and every other element is turned into its text.
		return names == null ? List.of() : List.of(names).stream().map(String::valueOf).toList();
	}
}
