package com.zaltenex.project;

import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.prop.Atom;

import org.eclipse.core.resources.IFolder;

/**
 * The container of a module folder (iiziModule/name), a child of the module root.
 */
public class ModuleFolderPropCnr extends FolderPropCnr {
	private static final long serialVersionUID=1L;

	/** Create the container and add it to the root. */
	ModuleFolderPropCnr(ModuleRootPropCnr root,ModuleFolder moduleFolder,IFolder folder) {
		super(Atom.get(moduleFolder.name),folder,moduleFolder.isAssets);
		getDesigner().isRoot=true;
		root.setProp2(this);
	}
}
