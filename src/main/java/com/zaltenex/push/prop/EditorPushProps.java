/*
 * Push notification settings that the property editor can show. The container carries a designer
 * that supplies the editor setup, the header image and the type text. Each instance keeps its own
 * designer, bound to itself, and clone gives the copy a new designer instead of sharing this one.
 */
package com.zaltenex.push.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PushProps;

import org.eclipse.swt.graphics.Image;

/**
 * The push notification settings of a module app ({@code .iiziPush}) as edited on the project's property page.
 */
public class EditorPushProps extends PushProps implements IPropDesigner
{
	/**
	 * Bound to this container at construction. clone replaces it, so a copy's designer never edits
	 * the original.
	 */
	private DesignerProp designer = new PushDesignerProp(this);

	public EditorPushProps()
	{
	}

	public EditorPushProps(Atom atom)
	{
		super(atom);
	}

	@Override
	public DesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EditorPushProps clone()
	{
		try {
			EditorPushProps clone = (EditorPushProps) super.clone();
			// Gives the copy a designer bound to the copy itself, not to the container it was
			// cloned from.
			clone.designer = new PushDesignerProp(clone);
			return clone;
		}
		catch (CloneNotSupportedException e) {
			// The superclass is expected to support cloning, so a failure is an internal error and
			// not a checked exception for callers.
			throw new InternalError(e);
		}
	}

	/**
	 * Supplies what the editor shows for these settings: the push setup, the push image, and a
	 * fixed type text.
	 */
	private static class PushDesignerProp extends DesignerProp
	{
		PushDesignerProp(PropCnr props)
		{
			super(props);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return Activator.setupPush;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().getImage("push.png");
		}

		@Override
		public String getCNDescriptionType()
		{
			return "Push Notification settings";
		}
	}
}
