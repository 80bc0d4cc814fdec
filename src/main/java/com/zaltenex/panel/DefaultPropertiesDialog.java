/*
 * Edits a copy of a palette kind's default properties in a property editor and, on OK, stores that
 * copy in the workspace container of defaults under the copy's own atom. The copy is first hung
 * under a standalone page root so the editor has a page to show. On OK, any entry with the same
 * key is removed before the copy is moved in, so the copy replaces it. Closing without OK leaves
 * the registered defaults as they were.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.prop.StandalonePageRoot;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * "Edit default properties": the properties a component kind of the palette starts with, edited on a copy; OK
 * registers the copy as the kind's defaults in the workspace properties (under the key of {@link ComponentAction}).
 */
public class DefaultPropertiesDialog extends Dialog
{
	private final ModuleModel model;
	private final PropCnr component;
	private final Image image;
	private final String description;

	/**
	 * @param component a copy of the kind's defaults, named by its key
	 */
	public DefaultPropertiesDialog(Shell shell, ModuleModel model, PropCnr component, Image image, String description)
	{
		super(shell);
		this.model = model;
		this.component = component;
		this.image = image;
		this.description = description;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Default properties of " + description);
		shell.setImage(image);
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite c = (Composite) super.createDialogArea(parent);
		StandalonePageRoot root = new StandalonePageRoot();
		// Gives the copy a parent page for the property editor; okPressed later moves it from this
		// root into the defaults container.
		root.addProp2(component);
		PropertyEditor editor = new PropertyEditor(new StandaloneEditorController(getShell(), model), c, Activator.setupPanel, false, true,
				null);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 500;
		gd.heightHint = 450;
		editor.setLayoutData(gd);
		editor.setTitle(image, description);
		// The copy is passed as the edited container so that popup windows opened from the editor
		// work on the same object that OK registers.
		editor.setEditedPropertiesForPopupWindows(new PropCnr[] { component });
		return c;
	}

	@Override
	protected void okPressed()
	{
		PropCnr defaults = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
		Atom key = component.getPropAtom();
		// The previous defaults of the kind are removed first, so the container keeps one entry
		// per key and the edited copy takes its place.
		defaults.removeProp2(key);
		try
		{
			defaults.moveProp(component, key, -1);
		}
		catch (PropException e)
		{
			// A failed move is logged and the dialog still closes through super.okPressed below.
			ILog.SEVERE(DefaultPropertiesDialog.class, "Failed registering default properties", key, e);
		}
		super.okPressed();
	}
}
