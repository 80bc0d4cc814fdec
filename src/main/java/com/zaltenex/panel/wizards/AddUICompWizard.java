package com.zaltenex.panel.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.IEUICompBase;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard run before a new component is dropped into a container: it names the component (unique among the
 * container's components).
 */
public class AddUICompWizard extends Wizard
{
	private final UIComp comp;
	private final UIComps comps;
	private Text name;

	private AddUICompWizard(UIComp comp, UIComps comps)
	{
		this.comp = comp;
		this.comps = comps;
		setWindowTitle("Add " + kind(comp));
	}

	private static String kind(UIComp comp)
	{
		return comp instanceof IEUICompBase b ? b.getCNDescriptionType() : "component";
	}

	/**
	 * Run the wizard for a component about to be dropped into comps; the component (not yet in the container) takes
	 * the name entered.
	 *
	 * @param op the operation of the drop
	 * @return false when the user canceled: nothing is dropped
	 */
	public static boolean doWizardBeforeDrop(UIComp comp, UIComps comps, ComplexOperation op)
	{
		AddUICompWizard wizard = new AddUICompWizard(comp, comps);
		return new WizardDialog(Display.getDefault().getActiveShell(), wizard).open() == WizardDialog.OK;
	}

	/** @return null when the name can be given to the component, else why not */
	static String validate(String text, UIComps comps, UIComp comp)
	{
		if (text.isEmpty())
			return "Enter a name";
		if (!text.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
			return "A name starts with a letter and holds letters, digits, '_' and '$'";
		return comps.getProp(text) != null && comps.getProp(text) != comp ? "The container already has a component named " + text : null;
	}

	@Override
	public void addPages()
	{
		addPage(new WizardPage("name", "Add " + kind(comp), null)
		{
			@Override
			public void createControl(Composite parent)
			{
				Composite c = new Composite(parent, SWT.NONE);
				c.setLayout(new GridLayout(2, false));
				new Label(c, SWT.NONE).setText("Name:");
				name = new Text(c, SWT.BORDER);
				name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				name.setText(comps.createUniqueAtom(comp.getPropName() != null ? comp.getPropName() : "comp").getAtomName());
				name.addModifyListener(e -> {
					String error = validate(name.getText().trim(), comps, comp);
					setErrorMessage(error);
					setPageComplete(error == null);
				});
				setDescription("Enter the name of the new " + kind(comp) + ".");
				setControl(c);
			}
		});
	}

	@Override
	public boolean performFinish()
	{
		comp.renameProp2(Atom.get(name.getText().trim()));
		return true;
	}
}
