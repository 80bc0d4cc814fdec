/*
 * Opens the module app property page of a fresh module project, types into its Application ID and
 * Version fields, and checks the error texts the focused PropertyEditor reports before good values
 * are entered and saved. All page work runs in one ui(...) block; the assertions after it read the
 * ModuleApp held by the model's settings and the settings file written to disk.
 */
package com.zaltenex.project;

import static com.zaltenex.JavaModuleProjects.button;
import static com.zaltenex.JavaModuleProjects.find;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.propertyDialog;
import static com.zaltenex.JavaModuleProjects.read;
import static com.zaltenex.JavaModuleProjects.textAfter;
import static com.zaltenex.JavaModuleProjects.type;
import static com.zaltenex.JavaModuleProjects.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.PropertyEditor;
import com.galvedor.prop.ModuleApp;

import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J11: the module app property page of a module project edits and saves the module settings. */
@ExtendWith(BehindTheGate.class)
class ModuleAppPropertyPageTest {
	@Test
	void okSavesTheCheckedSettings() throws Exception {
		ModuleModel m = moduleProject("appMod");
		// Taken before the dialog opens; the final assertions expect the page to have written into
		// this same object.
		ModuleApp app = m.getSettings().getModuleApp();
		ui(() -> {
			PreferenceDialog d = propertyDialog(m.getProject(), "com.zaltenex.project.ModuleAppPropertyPage");
			Composite page = (Composite) ((IDialogPage) d.getSelectedPage()).getControl();
			PropertyEditor pe = find(page, PropertyEditor.class);
			Text id = textAfter(page, "Application ID");
			type(id, "com.example.1app");
			// setFocus selects the appID editor of app so getFocusedBaseEditor returns the editor
			// checked here; "com.example.1app" fails because its third part starts with a digit.
			pe.setFocus(app, 0, "appID");
			assertEquals("App ID part must start with a 'a-z' character", ((BaseEditor<?, ?>) pe.getFocusedBaseEditor()).getError());
			// An uppercase first character of the whole ID gives a different message from a bad
			// later part.
			type(id, "Com.example");
			assertEquals("App ID must start with a 'a-z' character", ((BaseEditor<?, ?>) pe.getFocusedBaseEditor()).getError());
			// While the text is invalid the model still holds the default, so the empty string is
			// read back.
			assertEquals("", app.getString("appID", ""), "an invalid App ID is not taken");
			type(id, "com.example.app");
			Text version = textAfter(page, "Version");
			type(version, "V1");
			// "V1" starts with a letter; only the end of the message is checked.
			pe.setFocus(app, 0, "version");
			assertTrue(((BaseEditor<?, ?>) pe.getFocusedBaseEditor()).getError().endsWith("must start with a number character"));
			type(version, "1.2.3-beta_4");
			// Pressing Apply and Close is what commits the edited values and closes the dialog.
			button(d.getShell(), "Apply and Close").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertEquals("com.example.app", app.getString("appID"));
		assertEquals("1.2.3-beta_4", app.getString("version"));
		String saved = read(m.getProject().getFile(ModuleModel.SETTINGS_FILE));
		// Both values must appear as element text between > and <; the file's content is the
		// failure message.
		assertTrue(saved.contains(">com.example.app<") && saved.contains(">1.2.3-beta_4<"), saved);
	}
}
