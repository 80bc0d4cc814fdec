package com.galvedor;

/**
 * The base folders of a module (under "iiziModule/" of a module project).
 */
public enum BaseModules {
	ASSETS("assets"), IMAGE("image"), TEXT("text"), VIRTUAL_SPACE("vs"), STYLE("style"), SELECTOR("selector"), PANEL("panel");

	private final String moduleDirectory;

	BaseModules(String moduleDirectory) {
		this.moduleDirectory = moduleDirectory;
	}

	/** The folder name, e.g. "style". */
	public String getModuleDirectory() {
		return moduleDirectory;
	}
}
