package com.zaltenex;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.setup.LicenseSystemPageComposite;
import com.galvedor.license.IDesignerLicenseSystem;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The root preference page "zalteNex": the licensee of this installation ({@link LicenseSystemPageComposite}), or the
 * reason why the licence system is not there.
 */
public class LicensePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	public LicensePreferencePage() {
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Activator activator = Activator.getInstance();
		IDesignerLicenseSystem ls = activator != null ? activator.loadLicenseSystem() : null;
		if (ls == null) {
			return PropEditorPart.createLicenseExceptionComposite(parent, "Failed loading IIZI license system");
		}
		return new LicenseSystemPageComposite(parent, ls);
	}
}
