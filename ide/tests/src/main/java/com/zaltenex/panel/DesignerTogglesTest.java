/*
 * Checks the "Mouse options" drop-down of the Panel Designer. Two check items flip values in the
 * shared designer parameters and in the plug-in preference store, and "Clear all guides" removes
 * the panel's guides and then turns disabled. The panel is saved with one guide, so the clear
 * entry starts enabled. Each toggle is applied twice over the test, so the parameters end as they
 * were read into snap and hide before any change.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.Preference;
import com.zaltenex.panel.prop.EUIPanel;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Menu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J13: the "Mouse options" drop-down of the Panel Designer: toggles kept in the designer parameters, Clear all guides. */
@ExtendWith(BehindTheGate.class)
class DesignerTogglesTest {
	@AfterEach
	void close() {
		// Closing without saving keeps this editor from staying open into other tests.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void togglesGoToTheDesignerParametersAndClearGuidesEmptiesThePanel() throws Exception {
		IProject project = moduleProject("B13Toggles");
		EUIPanel panel = panel("button1", "label1");
		EditorPropCnr guides = new EditorPropCnr(DesignerGuides.GUIDES_ATOM);
		guides.addProp2(new EditorPropCnr(Atom.get("g1")));
		((EditorPropCnr) guides.getProp("g1")).addProp2(new IntProp(Atom.get("x"), 40));
		// A single guide, g1 at x 40, under the panel's editor properties is enough for the panel
		// to count as having guides.
		panel.getEditorPropCnr(true).addProp2(guides);
		PanelEditor editor = open(save(project, "panel/toggles.izipanel", panel));
		PropCnr params = Preference.getInstance().getDesignerParameters();
		var store = Activator.getInstance().getPreferenceStore();
		// The first values are read before any change, since the test expects each one to flip and
		// then return, whatever it was.
		boolean snap = params.getBool("snapToGrid"), hide = params.getBool("autoHideScrollbars");
		run(() -> {
			Menu menu = dropDown(toolItem(editor.browser, "Mouse options"));
			assertEquals(snap, menuItem(menu, "Grid", "Snap to grid").getSelection(), "check state from the parameters");
			choose(menuItem(menu, "Grid", "Snap to grid"));
			choose(menuItem(menu, "Auto-hide scrollbars"));
			assertTrue(menuItem(menu, "Guides", "Clear all guides").isEnabled(), "the panel has guides");
			choose(menuItem(menu, "Guides", "Clear all guides"));
			// menuItem fires Show again on this walk, so the enabled state is read after the
			// clear.
			assertFalse(menuItem(menu, "Guides", "Clear all guides").isEnabled(), "no guides left");
		});
		assertEquals(!snap, params.getBool("snapToGrid"));
		// The preference store keeps the value as the text "true" or "false".
		assertEquals(String.valueOf(!snap), store.getString("snapToGrid"), "saved in the plug-in's preferences");
		assertEquals(!hide, params.getBool("autoHideScrollbars"));
		EUIPanel edited = data(editor.getEditorInput().getAdapter(org.eclipse.core.resources.IFile.class));
		assertFalse(DesignerGuides.hasGuides(edited));
		run(() -> {
			Menu menu = dropDown(toolItem(editor.browser, "Mouse options"));
			// The second round toggles both back, so the shared parameters are left as other tests
			// found them.
			choose(menuItem(menu, "Grid", "Snap to grid"));
			choose(menuItem(menu, "Auto-hide scrollbars"));
		});
		assertEquals(String.valueOf(snap), store.getString("snapToGrid"));
		assertEquals(hide, params.getBool("autoHideScrollbars"));
	}
}
