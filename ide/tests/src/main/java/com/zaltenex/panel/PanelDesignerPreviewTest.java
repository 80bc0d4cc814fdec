/*
 * A workbench test drives the Panel Designer's preview drop-downs and checks where each choice
 * lands: the plugin preference store, the editor's panel props, the client props read by
 * reflection, and the editor's locale. One test method works on one opened editor, so each step
 * sees the state that the earlier steps left. Before opening the panel, whose default text table
 * is text/Texts, it writes an English table and a French table based on it. openDeviceList and
 * toolItem reach parts of the UI that the kit's choose does not, and every editor is closed
 * without saving after each test.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.PanelJobsKit.choose;
import static com.zaltenex.panel.PanelJobsKit.controls;
import static com.zaltenex.panel.PanelJobsKit.open;
import static com.zaltenex.panel.PanelJobsKit.panel;
import static com.zaltenex.panel.PanelJobsKit.panelFile;
import static com.zaltenex.panel.PanelJobsKit.press;
import static com.zaltenex.panel.PanelJobsKit.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.device.GSimpleDevice;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J10: the preview choices of the Panel Designer's second tool bar. */
@ExtendWith(BehindTheGate.class)
class PanelDesignerPreviewTest {
	@AfterEach
	void close() {
		PanelJobsKit.run(() -> PanelJobsKit.page().closeAllEditors(false));
	}

	@Test
	void previewsThemeSchemeDeviceOrientationZoomAndLanguage() throws Exception {
		ModuleModel module = PanelJobsKit.module();
		IFolder texts = module.getTextTableModuleFolder().getDirectory();
		// Each row holds the file name, the language code, and the base table path or null; only
		// the French table gets a base reference.
		for (String[] t : new String[][] { { "Texts", "en", null }, { "Texts_fr", "fr", "text/Texts" } }) {
			TextTable table = new EditorTextTable(Atom.DATA_CONTAINER);
			table.addProp2(new StringProp(Atom.get(TextTable.LANGUAGE_CODE), t[1]));
			if (t[2] != null) {
				table.addProp2(new TextTableReference(Atom.get(TextTable.BASE_TEXT_TABLE), t[2]));
			}
			// Existing files are left alone, so a rerun in the same workspace does not rewrite
			// them.
			if (!texts.getFile(t[0] + ".izitext").exists()) {
				Activator.savePropertiesFile(table, texts.getFile(t[0] + ".izitext"), null);
			}
		}
		// Saving the files does not mean the module has loaded them, so this polls until the
		// module's text table container holds Texts_fr.
		PanelJobsKit.await("the text tables", () -> module.getTextTableModuleFolder().getContainer().getProp("Texts_fr", PropCnr.class) != null);
		EUIPanel p = panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")));
		p.setDefaultTextTable("text/Texts");
		PanelEditor editor = open(panelFile("Preview", p));
		EditorPropCnr editorProps = ui(() -> ((IEUICompCommon) editor.panel).getEditorPropCnr(true));
		// clientProps is a private field of the client editor, read through the kit's reflective
		// field helper on the UI thread.
		ClientProps client = ui(() -> PanelJobsKit.field(editor.getClientEditor(), "clientProps"));
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();

		PanelJobsKit.run(() -> choose(editor, "Theme and Client", "Claro"));
		assertEquals("claro", store.getString("client.theme.desktop"));
		assertEquals("claro", ui(() -> editorProps.getString("desktopTheme")));
		assertTrue(ui(() -> client.getString("uiThemes")).startsWith("claro,"));

		// The saved mode is read before the preview so that the next assertions can show the
		// preview leaves the preference unchanged.
		String mode = store.getString("client.theme.mode");
		PanelJobsKit.run(() -> choose(editor, "Theme and Client", "Preview: Soft, Dark"));
		assertEquals("soft/dark", ui(() -> client.getString("uiScheme")));
		assertEquals(mode, store.getString("client.theme.mode"), "a preview is not saved");
		PanelJobsKit.run(() -> choose(editor, "Theme and Client", "Preview: the saved theme"));
		assertFalse(ui(() -> client.getString("uiScheme")).equals("soft/dark"));

		// a device of the edited list: a width of 0 is refused, 800 taken
		Shell dialog = openDeviceList(editor);
		PanelJobsKit.run(() -> {
			press(dialog, "Add");
			// The second Text in tree order is taken as the width field and the first as the name,
			// so this depends on the dialog's control order.
			Text width = (Text) controls(dialog, c -> c instanceof Text).get(1);
			width.setText("0");
			assertEquals("Not a device: a name, width and height above 0 and a pixel ratio are needed.",
					((Label) controls(dialog, c -> c instanceof Label l && l.getText().startsWith("Not a device")).get(0)).getText());
			assertFalse(((Button) controls(dialog, c -> c instanceof Button b && "OK".equals(b.getText())).get(0)).isEnabled());
			// Selecting in the table shows the stored device again, which makes the entry valid
			// and enables OK.
			PanelJobsKit.notify(controls(dialog, c -> c instanceof Table).get(0), SWT.Selection);
			assertTrue(((Button) controls(dialog, c -> c instanceof Button b && "OK".equals(b.getText())).get(0)).isEnabled(), "the stored device shown again");
			((Text) controls(dialog, c -> c instanceof Text).get(0)).setText("Kiosk");
			// With a name and a width of 800 the entry is valid, so OK is enabled; press only
			// finds enabled buttons.
			width.setText("800");
			press(dialog, "OK");
		});
		PanelJobsKit.run(() -> choose(editor, "Device", "Kiosk"));
		assertEquals("Kiosk", ui(() -> ((GSimpleDevice) editor.panel.getPropValue(Atom.DEVICE, GSimpleDevice.class)).getName()));
		assertTrue(store.getString("client.device").contains("Kiosk"));
		// The orientation is recorded first, so the toggle is checked against whatever Kiosk
		// started with.
		boolean portrait = ui(() -> ((GSimpleDevice) editor.panel.getPropValue(Atom.DEVICE, GSimpleDevice.class)).isPortrait());
		PanelJobsKit.run(() -> PanelJobsKit.notify(toolItem(editor, "Click for"), SWT.Selection));
		assertEquals(!portrait, ui(() -> ((GSimpleDevice) editor.panel.getPropValue(Atom.DEVICE, GSimpleDevice.class)).isPortrait()));

		PanelJobsKit.run(() -> choose(editor, "Zoom", "200%"));
		assertEquals(200, ui(() -> editorProps.getInt("zoomLevel")));

		PanelJobsKit.run(() -> choose(editor, "Select language for panel editing", "French"));
		assertEquals("fr", ui(() -> editorProps.getString("languageCode")));
		assertEquals("fr", ui(() -> client.getString("languageCode")));
		assertEquals("fr", ui(() -> editor.locale.getLanguageCode()));

		// the choices of the user are global: back to the defaults for the editors opened later
		PanelJobsKit.run(() -> {
			choose(editor, "Theme and Client", "Flat");
			choose(editor, "Device", "Browser");
		});
		// After the device preference is reset, the theme preference is expected to still hold
		// flat from the choice above.
		store.setToDefault(UIDevices.PREF_DESKTOP);
		assertEquals("flat", store.getString("client.theme.desktop"));
	}

	private static Shell openDeviceList(PanelEditor editor) {
		// asyncExec lets the test thread go on to poll for the dialog instead of being held inside
		// ui() while the menu choice opens it.
		Display.getDefault().asyncExec(() -> choose(editor, "Device", "Edit device list..."));
		// A one-element array lets the polling lambda hand back the shell it found.
		Shell[] found = new Shell[1];
		PanelJobsKit.await("the device list", () -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (s.isVisible() && "Devices".equals(s.getText())) {
					found[0] = s;
				}
			}
			// Polling also waits for the dialog's Table, so the test only uses the dialog once its
			// controls exist; if several visible shells are titled Devices, the last one wins.
			return found[0] != null && !controls(found[0], c -> c instanceof Table).isEmpty();
		});
		return found[0];
	}

	private static ToolItem toolItem(PanelEditor editor, String toolTip) {
		// Unlike choose, this searches only toolBar2 and matches any part of the tool tip instead
		// of its start.
		for (ToolItem item : PanelJobsKit.<ToolBar>field(editor, "toolBar2").getItems()) {
			if (item.getToolTipText() != null && item.getToolTipText().contains(toolTip)) {
				return item;
			}
		}
		throw new AssertionError("no tool item '" + toolTip + "'");
	}
}
