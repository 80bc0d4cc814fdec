/*
 * Drives the application distribution property page of a module project that depends on another
 * module. It opens the property dialog, types into the page's fields and, after each change, reads
 * the error messages of the edited properties. It checks that a missing dependent module, a
 * missing destination directory and an unknown module name are each reported. Once the fields name
 * two modules and a jar inside an existing folder, no errors may remain. Apply and Close must then
 * write the settings file, which is loaded back and compared field by field.
 */
package com.zaltenex.app;

import static com.zaltenex.JavaModuleProjects.button;
import static com.zaltenex.JavaModuleProjects.find;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.propertyDialog;
import static com.zaltenex.JavaModuleProjects.textAfter;
import static com.zaltenex.JavaModuleProjects.type;
import static com.zaltenex.JavaModuleProjects.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.PropertyEditor;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J12: the application distribution property page edits, verifies and saves the distribution settings of a module. */
@ExtendWith(BehindTheGate.class)
class ApplicationDistributorPropertyPageTest {
	@Test
	void okSavesTheVerifiedSettings() throws Exception {
		// distMod is made to depend on libMod, so the page demands libMod in its module list.
		// extraMod exists only to be named as a second module.
		moduleProject("libMod");
		moduleProject("extraMod");
		IProject p = moduleProject("distMod", "libMod").getProject();
		// dist is created so that dist/app.jar passes the destination check; out is left missing
		// for the failing case.
		p.getFolder("dist").create(true, true, null);
		ui(() -> {
			PreferenceDialog d = propertyDialog(p, "com.zaltenex.app.ApplicationDistributorPropertyPage");
			Composite page = (Composite) ((IDialogPage) d.getSelectedPage()).getControl();
			PropertyEditor pe = find(page, PropertyEditor.class);
			// The first edited properties object is the tree whose errors are read after each
			// typed change.
			AppDistributionProps props = (AppDistributionProps) pe.getEditedProperties()[0];
			assertTrue(errors(props).contains("Dependent Module must be specified: libMod"), errors(props).toString());
			type(textAfter(page, "Destination jar"), "out/app.jar");
			assertTrue(errors(props).contains("Destination directory '" + p.getLocation().append("out").toOSString() + "' does not exist"),
					errors(props).toString());
			type(textAfter(page, "Modules"), "nope");
			// Focusing the modules field makes its editor the focused one, whose own error message
			// is then read directly.
			pe.setFocus(props, 0, "modules");
			assertEquals("Module project not found: nope", ((BaseEditor<?, ?>) pe.getFocusedBaseEditor()).getError());
			type(textAfter(page, "Modules"), "");
			pe.setFocus(props, 0, "modules");
			// With the modules field emptied, that editor's error goes back to the missing
			// dependent module.
			assertEquals("Dependent Module must be specified: libMod", ((BaseEditor<?, ?>) pe.getFocusedBaseEditor()).getError());
			type(textAfter(page, "Modules"), "libMod, extraMod");
			type(textAfter(page, "Destination jar"), "dist/app.jar");
			// The list comes from toList and is compared by content with an empty List.of().
			assertEquals(List.of(), errors(props));
			// The Selection event is sent straight to the button. The saved file is checked after
			// the ui block returns.
			button(d.getShell(), "Apply and Close").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// Loading the file back through loadPropertiesFile checks what was written to disk, not
		// only the properties in memory.
		IFile file = p.getFile(ApplicationDistributorPropertyPage.FILE);
		AppDistributionProps saved = (AppDistributionProps) Activator.loadPropertiesFile(file);
		assertEquals("dist/app.jar", saved.getString("destJar"));
		assertEquals("libMod, extraMod", saved.getString("modules"));
	}

	/** @return the messages of the errors (warnings aside) of the tree */
	private static List<String> errors(AppDistributionProps props) {
		// Collects every errored item of the tree, then keeps only those of severity ERROR or
		// above, so warnings are left out.
		List<PropErrorItemOrigin> items = new ArrayList<>();
		props.getErroredPropItems(items, true);
		return items.stream().filter(i -> i.item().getSeverity() >= IPropErrorItem.ERROR).map(i -> i.item().getMessage()).toList();
	}
}
