/*
 * Designer of the runtime builder settings: it gives the property editor setup, the header image
 * and the type text shown for the settings container.
 */
package com.zaltenex.run.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;

import org.eclipse.swt.graphics.Image;

/**
 * The designer of the iiziRun Builder settings ({@code .iiziRun}).
 */
public class EditorRuntimeBuilderDesignerProp extends DesignerProp
{
	public EditorRuntimeBuilderDesignerProp(EditorRuntimeBuilderProps props)
	{
		super(props);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		// This is the same setup the settings property page passes to its editor.
		return Activator.setupRuntimeBuilder;
	}

	@Override
	public Image getCNImage(int kernelDesc)
	{
		return ApplicationUI.getInstance().getImage("iizirun.png");
	}

	@Override
	public String getCNDescriptionType()
	{
		return "iiziRun Builder settings";
	}
}
