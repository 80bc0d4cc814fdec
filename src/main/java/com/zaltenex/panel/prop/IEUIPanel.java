package com.zaltenex.panel.prop;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import com.galvedor.prop.IClassReferenceOwner;

/**
 * A panel, dialog, float or panel part: the top of a designed user interface, with its own undo context and the
 * Java class its method references refer to.
 */
public interface IEUIPanel extends IEUIContainer, IPropUndoContext, IClassReferenceOwner
{
	@Override
	EditorClassReference getClassReference(String name, boolean create);

	/**
	 * @param name the name of the class reference, null for the panel's class ({@link Atom#CLASS})
	 * @param create whether to add it when missing
	 * @return the class reference, or null
	 */
	default EditorClassReference getClassReferenceImpl(String name, boolean create)
	{
		PropCnr panel = (PropCnr) this;
		Atom atom = name != null ? Atom.get(name) : Atom.CLASS;
		EditorClassReference ref = (EditorClassReference) panel.getProp(atom, EditorClassReference.class);
		if (ref == null && create)
			ref = (EditorClassReference) panel.maybeAddProp(new EditorClassReference(atom));
		return ref;
	}

	/** The panel's class carries the annotation naming the panel. */
	@Override
	default boolean isClassReferenceAnnotationBackReferenceRequired(String classReferenceName)
	{
		return true;
	}
}
