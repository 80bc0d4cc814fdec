package com.zaltenex.vs.actor;

import com.zaltenex.java.prop.EditorMethodReference2;
import com.galvedor.api.vs.OnVSField;
import com.galvedor.api.vs.OnVSFieldStatic;
import com.galvedor.prop.Atom;

/**
 * A field actor of a VirtualSpace field: the method run when the field changes, a method of the VirtualSpace's class
 * annotated {@code @OnVSField}, or {@code pkg.Class.method} for a static method annotated {@code @OnVSFieldStatic}.
 */
public class EditorFieldActor extends EditorMethodReference2
{
	public EditorFieldActor()
	{
	}

	public EditorFieldActor(Atom atom)
	{
		super(atom);
	}

	public EditorFieldActor(Atom atom, String methodName)
	{
		super(atom, methodName);
	}

	@Override
	public String getRequiredNonStaticAnnotation()
	{
		return OnVSField.class.getName();
	}

	@Override
	public String getRequiredStaticAnnotation()
	{
		return OnVSFieldStatic.class.getName();
	}
}
