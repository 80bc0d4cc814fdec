package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.prop.ServerSettings;

/**
 * The root of a server configuration tree in the designer, holding the settings of a file (child
 * {@link Atom#SETTINGS}); property pages use it as the root of what they edit.
 */
public class EditorServerProps extends PropCnr implements IPropDesigner {
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorServerProps() {
	}

	/**
	 * @param propMgr the manager whose factory creates the default settings (the designer's class for them)
	 * @return a root holding default settings
	 */
	public static EditorServerProps createServerProps(PropMgr propMgr) {
		EditorServerProps props = new EditorServerProps();
		try {
			props.addProp(propMgr.getFactory().newProp(ServerSettings.class, Atom.SETTINGS));
		} catch (PropException e) {
			throw new IllegalStateException("Cannot create the server settings", e);
		}
		return props;
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorServerProps clone() throws CloneNotSupportedException {
		EditorServerProps clone = (EditorServerProps) super.clone();
		clone.designer = new ServerConfigDesignerProp(clone);
		return clone;
	}
}
