/*
 * Tests the new-panel wizard, opened the way a user opens it from a project selected in the
 * Project Explorer. The first test removes any leftover file and resets the mobile-devices
 * preference. It then checks name validation, picks a dialog type and grid layout, marks the panel
 * as mobile with a padded description, and finishes. It then loads the saved file to check the
 * type, layout, mobile flag, trimmed description and editor themes, checks that default devices
 * were stored, and waits until the module holds the panel. The second test uses a project with no
 * module and expects the file in the first module's panel folder.
 */
package com.zaltenex.panel;

import static com.zaltenex.panel.PanelJobsKit.controls;
import static com.zaltenex.panel.PanelJobsKit.module;
import static com.zaltenex.panel.PanelJobsKit.press;
import static com.zaltenex.panel.PanelJobsKit.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUIDialog;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J1: File > New > Panel on the module project. */
@ExtendWith(BehindTheGate.class)
class NewPanelWizardTest {
	@Test
	void createsTheMobilePanelOfThePagesAndRefusesABadName() throws Exception {
		ModuleModel model = module();
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("Order Form.izipanel");
		// The old file is deleted so the file checked at the end was made by this run.
		if (file.exists()) {
			file.delete(true, null);
		}
		// The preference is reset to its default so the later check shows that the wizard itself
		// stores the mobile devices.
		Activator.getInstance().getPreferenceStore().setToDefault(UIDevices.PREF_MOBILE);
		WizardDialog dialog = open(model.getProject());
		try {
			ui(() -> {
				// The first Text control of the shell is the panel name field.
				Text name = (Text) controls(dialog.getShell(), c -> c instanceof Text).get(0);
				name.setText("1/2");
				// "1/2" is refused: an error starting with the allowed-characters text is shown,
				// and the page stays incomplete.
				assertTrue(dialog.getErrorMessage().startsWith("The name may hold letters, digits"), dialog.getErrorMessage());
				assertFalse(dialog.getCurrentPage().isPageComplete());
				name.setText("Order Form");
				assertEquals(null, dialog.getErrorMessage());
				// A valid name clears the error, but Finish is still unavailable on the first
				// page.
				assertFalse(dialog.getCurrentPage().getWizard().canFinish(), "Finish on page 1");
				press(dialog.getShell(), "Next >");
				// Only visible combos are taken, so the indexes refer to the page now shown.
				Control[] combos = controls(dialog.getShell(), c -> c instanceof Combo && c.isVisible()).toArray(Control[]::new);
				select((Combo) combos[0], 2); // dialog
				select((Combo) combos[1], 1); // grid layout
				assertFalse(dialog.getCurrentPage().getWizard().canFinish(), "Finish on page 2");
				press(dialog.getShell(), "Next >");
				press(dialog.getShell(), "Mobile panel");
				// The first visible Text control on the last page is the description, padded here
				// so the trimming can be checked at 291.
				Text descr = (Text) controls(dialog.getShell(), c -> c instanceof Text && c.isVisible()).get(0);
				descr.setText(" Orders ");
				assertTrue(dialog.getCurrentPage().getWizard().canFinish());
				press(dialog.getShell(), "Finish");
				return null;
			});
		} finally {
			// The dialog is closed in finally so a failed assertion does not leave it open for
			// later tests.
			ui(dialog::close);
		}
		assertTrue(file.exists(), file + " not made");
		PropCnr panel = Activator.loadPropertiesFile(file);
		assertInstanceOf(EUIDialog.class, panel);
		// The layout manager is read as a PropCnr and must be a grid layout, as chosen on page 2.
		assertInstanceOf(EGridLayout.class, panel.getProp(Atom.LAYOUT_MANAGER, PropCnr.class));
		assertTrue(panel.getBool("mobile", false));
		assertEquals("Orders", panel.getString(Atom.DESCR.getAtomName()));
		EditorPropCnr editorProps = ((IEUICompCommon) panel).getEditorPropCnr(false);
		assertEquals("flat", editorProps.getString("desktopTheme"));
		assertEquals("ios7", editorProps.getString("mobileTheme"));
		// After the reset at 259, a non-blank value shows that the wizard stored the default
		// devices.
		assertFalse(Activator.getInstance().getPreferenceStore().getString(UIDevices.PREF_MOBILE).isBlank(), "the default mobile devices stored");
		// The module's panel container is checked by polling, because it shows the panel only some
		// time after Finish.
		PanelJobsKit.await("the module to hold the new panel", () -> model.getPanelModuleFolder().getContainer().getProp("Order Form", PropCnr.class) != null);
	}

	/** B-J1 with a project that has no module selected: the pages open on the first module, which gets the panel. */
	@Test
	void aProjectWithoutAModuleSelectedMakesThePanelInTheFirstModule() throws Exception {
		module();
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainPanelPick");
		// The plain project is created and opened only when it is missing, so later runs reuse it.
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		// The expected file is in the panel folder of the first module.
		IFile file = ProjectManager.getInstance().getFirstModuleModelProject().getPanelModuleFolder().getDirectory().getFile("Plain Pick.izipanel");
		WizardDialog dialog = open(plain);
		try {
			ui(() -> {
				((Text) controls(dialog.getShell(), c -> c instanceof Text).get(0)).setText("Plain Pick");
				// Both further pages are passed with their defaults before Finish.
				press(dialog.getShell(), "Next >");
				press(dialog.getShell(), "Next >");
				press(dialog.getShell(), "Finish");
				return null;
			});
		} finally {
			ui(dialog::close);
		}
		assertTrue(file.exists(), file + " not made");
	}

	/** As a user does: the project is selected in the Project Explorer, then File > New > Panel. */
	private static WizardDialog open(IProject selected) {
		return ui(() -> {
			// The project is selected in the Project Explorer first, as a user does before File >
			// New.
			IViewPart explorer = PanelJobsKit.window().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(selected));
			// The wizard comes from the registry by its ID and is initialised with the same
			// selection.
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(NewPanelWizard.WIZARD_ID).createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
			WizardDialog d = new WizardDialog(PanelJobsKit.window().getShell(), wizard);
			// Without blocking, open returns the dialog so the caller can drive it.
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	private static void select(Combo combo, int index) {
		combo.select(index);
		// combo.select fires no listener, so Selection is sent so the wizard sees the choice.
		PanelJobsKit.notify(combo, SWT.Selection);
	}
}
