/*
 * Adds a per-instance designer object to the library's policy properties; clone gives the copy its
 * own designer bound to the copy rather than sharing the original's.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.PolicyProps;

/**
 * The policies of a server configuration in the designer.
 */
public class EditorPolicyProps extends PolicyProps implements IPropDesigner {
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorPolicyProps() {
	}

	public EditorPolicyProps(Atom atom) {
		super(atom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorPolicyProps clone() throws CloneNotSupportedException {
		EditorPolicyProps clone = (EditorPolicyProps) super.clone();
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
