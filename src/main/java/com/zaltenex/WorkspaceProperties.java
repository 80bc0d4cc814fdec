package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Settings of the designer kept per workspace, in the file {@code workspace.properties} of the
 * plug-in's state location: one property container per class that keeps settings. A change is
 * written to the file at once.
 */
public class WorkspaceProperties {
	private static final String FILE_NAME = "workspace.properties";
	private static PropCnr root;
	private static final EventListener saver = event -> save();

	private WorkspaceProperties() {
	}

	/** Read the settings of the workspace (an empty set when there is no file or it cannot be read). */
	public static synchronized void initialize() {
		if (root != null)
			return;
		File file = Activator.getStateLocationFile(FILE_NAME);
		PropCnr r = null;
		if (file != null && file.isFile()) {
			try {
				r = Activator.loadPropertiesFile(file);
			} catch (Exception e) {
				ILog.SEVERE(WorkspaceProperties.class, "Failed loading workspace properties " + file, e);
			}
		}
		root = r != null ? r : new PropCnr(Atom.get("workspace"));
		root.addPropListener(saver);
	}

	/** Write the settings if they changed, and forget them. */
	public static synchronized void dispose() {
		if (root == null)
			return;
		root.removePropListener(saver);
		save();
		root = null;
	}

	/**
	 * @return the container of the settings of the class (named by the class), created when missing; null before
	 *         {@link #initialize()} or after {@link #dispose()}
	 */
	public static synchronized PropCnr getPropertyContainer(Class<?> cls) {
		if (root == null)
			return null;
		Atom atom = Atom.get(cls.getName());
		GProp<?> p = root.getProp(atom);
		if (p instanceof PropCnr cnr)
			return cnr;
		if (p != null)
			root.removeProp2(atom);
		PropCnr cnr = new PropCnr(atom);
		root.addProp2(cnr);
		return cnr;
	}

	private static synchronized void save() {
		if (root == null || !root.isChanged())
			return;
		File file = Activator.getStateLocationFile(FILE_NAME);
		if (file == null)
			return;
		try {
			File tmp = new File(file.getPath() + ".tmp");
			Files.write(tmp.toPath(), Activator.createInputData(root));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			root.setUnchanged();
		} catch (Exception e) {
			ILog.SEVERE(WorkspaceProperties.class, "Failed saving workspace properties " + file, e);
		}
	}
}
