/*
 * Two-page wizard that creates a text table file. The first page takes the name and a location in
 * the model's text table module folder, and the second is built from a template table and the
 * first page. On finish the second page is validated, the file is created from the template, and
 * the resulting data object is kept for getTextTable.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * TextTable wizard. Create a new text table.
 */
public class NewTextTableWizard extends NewWizard
{
	/** Wizard ID */
	public static final String WIZARD_ID = NewTextTableWizard.class.getName();
	private final boolean forceNew;
	private final EditorTextTable textTableTemplate;
	/**
	 * Null until performFinish succeeds.
	 */
	private EditorTextTable createdTextTable;
	private ServerPage textTablePage;

	public NewTextTableWizard()
	{
		this(true);
	}

	public NewTextTableWizard(boolean forceNew)
	{
		super("New Text Table", "new_text_table.png");

		this.forceNew = forceNew;
		textTableTemplate =  new EditorTextTable(Atom.DATA_CONTAINER);
	}

	/**
	 * Create pages.
	 * @see NewWizard#addWizardPages()
	 */
	protected void addWizardPages()
	{
		NewWizardPage page1 = new NewWizardPage
		(this, WIZARD_ID + ".page1", "New Text Table", "Enter text table name and select location.",
			model.getTextTableModuleFolder(), model.getTextTableModuleFolder().getContainer(), false);

		addPage(page1);

		textTablePage = new ServerPage(model, textTableTemplate, page1);

		addPage(textTablePage);
	}

	/**
	 * Create the text table file.
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish()
	{
		if(!textTablePage.validatePage())
			return false;

		// forceNew is passed on unchanged, and the no-argument constructor sets it to true. A null
		// result ends the finish with createdTextTable left unset.
		DesignerProp prop = createNewFile(textTableTemplate, null, forceNew);

		if(prop == null)
			return false;

		createdTextTable = (EditorTextTable) Activator.fileToData((GProp) prop.getPropCnr());

		return true;
	}

	public EditorTextTable getTextTable()
	{
		return createdTextTable;
	}
}
