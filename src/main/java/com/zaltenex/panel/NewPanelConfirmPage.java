package com.zaltenex.panel;

import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIPanelBase;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Last page of the New Panel wizard: whether the panel is made for desktop or mobile devices (kept in the preference
 * store for the next panel) and its description.
 */
class NewPanelConfirmPage extends WizardPage
{
	static final String PREF_MOBILE = "panel.new.mobile";

	private final IPreferenceStore store;
	private final NewPanelPropertiesPage propertiesPage;
	private boolean mobile;
	private String description = "";
	private Label summary;

	/**
	 * @param newPage the first page (name and location), before this one
	 */
	NewPanelConfirmPage(NewWizardPage newPage, IPreferenceStore store, NewPanelPropertiesPage propertiesPage)
	{
		super(NewPanelWizard.WIZARD_ID + ".confirm", "New Panel", null);
		setDescription("Select the devices the panel is made for.");
		this.store = store;
		this.propertiesPage = propertiesPage;
		mobile = store.getBoolean(PREF_MOBILE);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		summary = new Label(c, SWT.NONE);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button desktop = new Button(c, SWT.RADIO);
		desktop.setText("&Desktop panel");
		desktop.setSelection(!mobile);
		Button mobileButton = new Button(c, SWT.RADIO);
		mobileButton.setText("&Mobile panel");
		mobileButton.setSelection(mobile);
		mobileButton.addListener(SWT.Selection, e -> store.setValue(PREF_MOBILE, mobile = mobileButton.getSelection()));
		new Label(c, SWT.NONE).setText("Description:");
		Text descr = new Text(c, SWT.BORDER);
		descr.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descr.addModifyListener(e -> description = descr.getText().trim());
		setControl(c);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
			summary.setText(propertiesPage.getSummary());
		super.setVisible(visible);
	}

	/** @return whether the panel is made for mobile devices */
	boolean isMobile()
	{
		return mobile;
	}

	/** Give the new panel the choices of this page. */
	void applyTo(UIPanelBase panel)
	{
		panel.setBool("mobile", mobile);
		if (!description.isEmpty())
			panel.setString(Atom.DESCR.getAtomName(), description);
	}
}
