/*
 * Builds a project with a class app.Crm that has one @OnVSField method and one plain method, waits
 * for the build, saves a VirtualSpace bound to app.Crm with the field customerName, and opens it
 * in the VirtualSpaceEditor. With the field selected, the "New field actor..." tool opens a
 * dialog. The test checks that only the annotated method is listed, that an unknown name disables
 * OK with a message, that picking the row fills in the name and shows its Javadoc, and that OK
 * adds an EditorFieldActor for that method.
 */
package com.zaltenex.vs;

import static com.zaltenex.panel.DesignerBench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltenex.BehindTheGate;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSField;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J22: pick the method of a new field actor in the VirtualSpace editor, among the @OnVSField methods of the VirtualSpace's class. */
@ExtendWith(BehindTheGate.class)
class FieldActorDialogTest {
	@AfterEach
	void close() {
		// Closes every editor without saving after each test.
		run(() -> page().closeAllEditors(false));
	}

	@Test
	void pickAnAnnotatedMethod() throws Exception {
		IProject project = moduleProject("B22Actor");
		project.getFolder("src/app").create(true, true, null);
		project.getFile("src/app/Crm.java").create(new ByteArrayInputStream(("package app;\n\nimport com.galvedor.api.vs.OnVSField;\n\n"
				+ "public class Crm {\n\t/** Checks the name of the customer. */\n"
				+ "\t@OnVSField(name = \"customerName\", ops = OnVSField.Op.VALIDATOR)\n\tpublic void checkName(Object value) {\n\t}\n\n"
				+ "\tpublic void notAnActor() {\n\t}\n}\n").getBytes(StandardCharsets.UTF_8)), true, null);
		// A full build followed by a join on the auto-build job family, so that Crm is compiled
		// before the dialog lists its methods.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.DATA_CONTAINER);
		((EditorClassReference) vs.getClassReference(null, true)).setPropValue("app.Crm");
		vs.addProp2(new VSField(Atom.get("customerName")));
		IFile file = save(project, "vs/crm.izivs", vs);
		IEditorPart editor = openEditor(file, VirtualSpaceEditor.class.getName());
		VSField field = (VSField) ((EditorVirtualSpace) data(file)).getProp("customerName");
		// The field is selected before the tool is clicked.
		run(() -> editor.getSite().getSelectionProvider().setSelection(new StructuredSelection(field)));
		// The click is passed to later(), and the handle it returns goes to shell() and then to
		// done().
		Object[] newActor = later(() -> {
			click(toolItem(page().getWorkbenchWindow().getShell(), "New field actor..."));
			return null;
		});
		Shell dialog = shell("New Field Actor", newActor);
		run(() -> {
			Table methods = find(dialog, Table.class, t -> true);
			List<String> names = new ArrayList<>();
			for (TableItem i : methods.getItems())
				names.add(i.getText());
			// notAnActor has no @OnVSField and must not be listed.
			assertEquals(List.of("checkName"), names, "the @OnVSField methods");
			find(dialog, Text.class, t -> true).setText("noSuchMethod");
			assertFalse(button(dialog, "OK").isEnabled());
			assertEquals("Method 'noSuchMethod' is not found in class 'Crm'", find(dialog, CLabel.class, l -> true).getText());
			methods.setSelection(0);
			// In SWT setSelection sends no Selection event; the click that follows lets the dialog
			// react to the chosen row.
			click(methods);
			assertTrue(button(dialog, "OK").isEnabled());
			assertEquals("checkName", find(dialog, Text.class, t -> true).getText());
			// The description is the method's Javadoc sentence, after a fixed prefix.
			assertEquals("Description from Java code: Checks the name of the customer.", find(dialog, CLabel.class, l -> true).getText());
		});
		press(dialog, "OK");
		done(newActor);
		// Reads the first EditorFieldActor under the field.
		assertEquals("checkName", ((EditorFieldActor) field.getProps(EditorFieldActor.class)[0]).getMethodName());
	}
}
