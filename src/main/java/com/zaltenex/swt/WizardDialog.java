package com.zaltenex.swt;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog whose pages can press Finish themselves, and which can leave out the progress
 * monitor area.
 */
public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog {
	private final boolean showProgress;

	/**
	 * @param showProgress false to leave out the progress monitor area below the pages
	 */
	public WizardDialog(Shell parentShell, IWizard wizard, boolean showProgress) {
		super(parentShell, wizard);
		this.showProgress = showProgress;
	}

	@Override
	public void finishPressed() {
		super.finishPressed();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		if (!showProgress && getProgressMonitor() instanceof Control part && part.getLayoutData() instanceof GridData data)
			data.exclude = true;
		return area;
	}
}
