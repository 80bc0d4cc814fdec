/*
 * Holds the components of a designer container as a node of the Structure tree. The nested
 * Designer shows it there with the panel editor setup and a fixed icon and kind name. The classes
 * it accepts come from its parent container when that is an IEUIContainer. Each instance owns its
 * Designer, and clone binds a new one to the copy.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.swt.graphics.Image;

/**
 * The components of a container of the panel designer, a node of the Structure tree.
 */
@SuppressWarnings("serial")
public class EUIComps extends UIComps implements IPropDesigner
{
	private static class Designer extends DesignerProp
	{
		Designer(PropCnr comps)
		{
			super(comps);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return Activator.setupPanel;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().imageUIComponent;
		}

		@Override
		public String getCNDescriptionType()
		{
			return "Components";
		}
	}

	private Designer designer = new Designer(this);

	public EUIComps()
	{
	}

	public EUIComps(Atom atom)
	{
		super(atom);
	}

	@Override
	public DesignerProp getDesigner()
	{
		return designer;
	}

	/** @return the classes of the components the container takes */
	@Override
	public Class<?>[] getPossibleChildren()
	{
		// With a parent that isn't an IEUIContainer, or no parent, the generic component class
		// list applies.
		return getParent() instanceof IEUIContainer c ? c.getPossibleCompChildren() : UIContainer.UICOMP_CLASS;
	}

	@Override
	public EUIComps clone()
	{
		try
		{
			EUIComps clone = (EUIComps) super.clone();
			// A designer bound to the copy replaces the one super.clone left in the field.
			clone.designer = new Designer(clone);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// clone declares no checked exception, so the failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
