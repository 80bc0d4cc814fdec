// Stand-in (stubs/): the built-in "System" app of the runtime server, which cannot be had here.
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIPanelBase;

import java.io.IOException;

/**
 * STAND-IN for the built-in "System" application of the zalteNex runtime server, which cannot be had here. Its
 * module tree holds what the designer uses of it: the panel {@code panel/DeviceCast} that a device shows while it
 * waits for a cast (an empty panel here).
 */
public final class SystemApp {
	private static volatile PropCnr moduleRoot;

	private SystemApp() {
	}

	/**
	 * Build the System application with the factory (so a designer factory gives designer classes).
	 *
	 * @param propMgr the manager of the designer (not used by the stand-in)
	 */
	public static void loadApp(PropFactory factory, PropMgr propMgr) throws PropException, IOException {
		PropCnr root = new PropCnr(Atom.SYSTEM), panels = new PropCnr(Atom.PANEL);
		root.addProp(panels);
		panels.addProp(factory.newProp(UIPanelBase.class, Atom.get("DeviceCast")));
		moduleRoot = root;
		ILog.INFO(SystemApp.class, "System application loaded (stand-in)");
	}

	/** @return the module root of the System application, null before {@link #loadApp} */
	public static PropCnr getModuleRoot() {
		return moduleRoot;
	}

	/**
	 * @param path the path below the module root, e.g. "panel/DeviceCast"
	 * @return the property there if it is an instance of the class, else null
	 */
	public static GProp<?> getProperty(String path, Class<?> cls) {
		PropCnr root = moduleRoot;
		GProp<?> p = root != null ? root.getPropFromPath(path) : null;
		return cls.isInstance(p) ? p : null;
	}
}
