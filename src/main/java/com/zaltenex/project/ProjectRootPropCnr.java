package com.zaltenex.project;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IProject;

/**
 * The root container of the properties of a project. References "project:/path" from its tree are
 * resolved in the tree of the module project of that name.
 */
public class ProjectRootPropCnr extends PropCnr {
	private static final long serialVersionUID=1L;
	public ProjectRootPropCnr(IProject project) {
		super(Atom.get(project.getName()));
	}

	/** @return the root container of the loaded module project of the name */
	@Override
	public PropCnr getRootFromName(GProp<?> requester,String name) {
		ModuleModel m=ProjectManager.getInstance().getModuleModel(name);
		return m!=null && !m.isDisposed() ? m.getRootContainer() : null;
	}

	/**
	 * @param reference "project:/path" of a property of a loaded module project, or a module's "path" (e.g. the
	 *                  panel links of the web server's index page) looked up in the loaded modules
	 * @return the property (the data of a file), or null
	 */
	public static GProp<?> getAnyPropFromReference(String reference) {
		int colon=reference!=null ? reference.indexOf(':') : -1;
		if (colon<0 && reference!=null) {
			for (ModuleModel m : ProjectManager.getInstance().getLoadedModuleModels()) {
				GProp<?> p=m.isDisposed() ? null : m.getRootContainer().getPropFromReference(reference);
				if (p!=null) return p;
			}
		}
		if (colon<=0) return null;
		ModuleModel m=ProjectManager.getInstance().getModuleModel(reference.substring(0,colon));
		return m!=null && !m.isDisposed() ? m.getRootContainer().getPropFromReference(reference) : null;
	}

	/**
	 * Validate the references of the tree: unresolved ones are resolved again.
	 *
	 * @param fullValidation true to check the resolved references again too
	 */
	public static void doValidateReferences(ProjectRootPropCnr root,boolean fullValidation) {
		if (!root.isDisposed()) root.resolveReferences(fullValidation);
	}
}
