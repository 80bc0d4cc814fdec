package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * VirtualSpace wizard: creates a new VirtualSpace file in the module's VirtualSpace folder.
 */
public class NewVirtualSpaceWizard extends NewWizard
{
	public static final String WIZARD_ID = NewVirtualSpaceWizard.class.getName();

	/** When true (the default) a new file is forced when the wizard finishes. */
	private final boolean forceNew;
	private EditorVirtualSpace createdVirtualSpace;

	public NewVirtualSpaceWizard()
	{
		this(true);
	}

	public NewVirtualSpaceWizard(boolean forceNew)
	{
		super("New VirtualSpace", "new_virtualspace.png");
		this.forceNew = forceNew;
	}

	@Override
	protected void addWizardPages()
	{
		ModuleFolder folder = model.getVirtualSpaceModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New VirtualSpace", "Enter the VirtualSpace name and select its location.", folder,
			folder.getContainer(), false));
	}

	@Override
	public boolean performFinish()
	{
		DesignerProp prop = createNewFile(new EditorVirtualSpace(Atom.DATA_CONTAINER), null, forceNew);
		if (prop == null)
			return false;
		createdVirtualSpace = (EditorVirtualSpace) Activator.fileToData((GProp<?>) prop.getPropCnr());
		return true;
	}

	/** @return the VirtualSpace created, null until the wizard has finished */
	public EditorVirtualSpace getVirtualSpace()
	{
		return createdVirtualSpace;
	}
}
