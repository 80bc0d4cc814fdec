package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.graphics.Image;

/**
 * A VirtualSpace as edited in the designer. Its Java class is the class reference {@code class}: the methods of
 * its field actors are looked up there, and the class must refer back to the VirtualSpace in its annotation.
 */
public class EditorVirtualSpace extends VirtualSpace implements IPropDesigner, IPropUndoContext, IClassReferenceOwner
{
	/** Stands for "no VirtualSpace" where one was asked for and the user chose to go on without. */
	public static final EditorVirtualSpace NONE = new EditorVirtualSpace(Atom.get("NONE"));

	private DesignerProp designer = new VirtualSpaceDesignerProp(this);
	private UndoContext undoContext = new UndoContext();

	public EditorVirtualSpace()
	{
	}

	public EditorVirtualSpace(Atom atom)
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

	/** @return the reference to the VirtualSpace's Java class, or null when it has none */
	public EditorClassReference getClassReference()
	{
		return (EditorClassReference) getClassReference(null, false);
	}

	/**
	 * @param name   the name of the class reference, null for the VirtualSpace's class ({@code class})
	 * @param create whether to add the reference when it is missing
	 */
	@Override
	public ClassReference getClassReference(String name, boolean create)
	{
		Atom atom = name != null ? Atom.get(name) : Atom.CLASS;
		if (getProp(atom) instanceof EditorClassReference ref)
			return ref;
		if (!create)
			return null;
		EditorClassReference ref = new EditorClassReference(atom);
		setProp2(ref);
		return ref;
	}

	@Override
	public boolean isClassReferenceAnnotationBackReferenceRequired(String classReferenceName)
	{
		return true;
	}

	@Override
	public EditorVirtualSpace clone() throws CloneNotSupportedException
	{
		EditorVirtualSpace clone = (EditorVirtualSpace) super.clone();
		clone.designer = new VirtualSpaceDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	private static class VirtualSpaceDesignerProp extends DesignerProp
	{
		VirtualSpaceDesignerProp(PropCnr vs)
		{
			super(vs);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return Activator.setupVS;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().imageVirtualSpace;
		}

		@Override
		public String getCNDescriptionType()
		{
			return "VirtualSpace";
		}
	}
}
