package com.zaltenex.selector.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.graphics.Image;

/**
 * A selector (a file of the module's selector folder): rules in order, each a string property named by a device match
 * (com.galvedor.selector.DeviceMatch) whose value is the reference name of the panel shown on a matching device.
 */
public class EditorSelector extends PropCnr implements IPropDesigner, IPropUndoContext
{
	private DesignerProp designer = new SelectorDesignerProp(this);
	private UndoContext undoContext = new UndoContext();

	public EditorSelector()
	{
	}

	public EditorSelector(Atom atom)
	{
		super(atom);
	}

	@Override
	public DesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}

	@Override
	public boolean usesPropIndex()
	{
		return true;
	}

	@Override
	public EditorSelector clone() throws CloneNotSupportedException
	{
		EditorSelector clone = (EditorSelector) super.clone();
		clone.designer = new SelectorDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	private static class SelectorDesignerProp extends DesignerProp
	{
		SelectorDesignerProp(PropCnr selector)
		{
			super(selector);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return Activator.setupSelector;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().getImage("selectors.gif");
		}

		@Override
		public String getCNDescriptionType()
		{
			return "Selector";
		}
	}
}
