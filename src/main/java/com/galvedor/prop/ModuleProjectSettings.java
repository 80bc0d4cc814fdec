package com.galvedor.prop;

/**
 * The settings of a module project; they hold the module application ({@link ModuleApp}).
 */
public class ModuleProjectSettings extends PropCnr {
	private static final long serialVersionUID = 1L;

	public ModuleProjectSettings() {
	}

	public ModuleProjectSettings(Atom atom) {
		super(atom);
	}

	/** @return the module application, or null */
	public ModuleApp getModuleApp() {
		for (GProp<?> p : getProps())
			if (p instanceof ModuleApp a)
				return a;
		return null;
	}
}
