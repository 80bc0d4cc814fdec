/*
 * A one-page wizard that adds the module nature to a project. open() builds the wizard for a
 * project and shows it in a WizardDialog. On finish, the page creates the nature, and then, if the
 * active perspective is not the module perspective, the user is asked whether to switch to it. A
 * CoreException shows an error box and keeps the wizard open. An InterruptedException is ignored,
 * and the wizard also stays open.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class AddModuleNatureWizard extends Wizard {
	private final IProject project;
	private ModuleNaturePage page;

	/**
	 * Create and open the wizard that adds the IIZI Module Nature to the given project.
	 */
	public static void open(final Shell shell, final IProject project) {
		final AddModuleNatureWizard wizard= new AddModuleNatureWizard(project);
		final WizardDialog wdg= new WizardDialog(shell, wizard);
		wdg.setTitle(wizard.getWindowTitle());
		wdg.open();
	}

	private AddModuleNatureWizard(final IProject project) {
		setWindowTitle("Add IIZI Module Nature to project");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/new_iizi_module.png"));
		this.project= project;
	}

	@Override
	public void addPages() {
		// The page is created here, so performFinish depends on addPages having run first.
		page= new ModuleNaturePage(project, null);
		addPage(page);
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public boolean performFinish() {
		try {
			// The nature is created before the perspective question, so it is kept whether the
			// user answers Yes or No.
			page.createNature(new NullProgressMonitor());
			// offer to switch to the Module perspective if it is not the current one
			final IWorkbench workbench= PlatformUI.getWorkbench();
			final IWorkbenchPage activePage= workbench.getActiveWorkbenchWindow().getActivePage();
			final IPerspectiveDescriptor perspective= activePage.getPerspective();
			if (!perspective.getId().equals(ModulePerspective.PERSPECTIVE_ID)) {
				// Answering No still returns true: the wizard closes with the nature added and the
				// perspective unchanged.
				if (Activator.messageBox("Change perspective", "Do you want to switch to the IIZI Design perspective?", SWT.YES|SWT.NO|SWT.ICON_QUESTION) != SWT.YES) {
					return true;
				}
				// The two false arguments mean editors are not saved and the page stays open, so
				// setPerspective can then show the module perspective in the same page.
				activePage.closePerspective(perspective, false, false);
				activePage.setPerspective(workbench.getPerspectiveRegistry().findPerspectiveWithId(ModulePerspective.PERSPECTIVE_ID));
			}
			return true;
		} catch (CoreException e) {
			Activator.errorMessageBox(null, "Add IIZI Module Nature", "Failed adding IIZI Module Nature to project.", e);
		} catch (InterruptedException e) {
			// ignored
		}
		// This line is reached only after one of the catch blocks, and false keeps the wizard
		// open.
		return false;
	}
}
