package com.zaltenex.project;

import com.zaltenex.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * "Configure > Add zalteNex Module Nature..." of a Java project: opens the {@link AddModuleNatureWizard} for the
 * selected project.
 */
public class AddModuleNatureHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) {
		IResource[] resources = Activator.getSelectedResources(HandlerUtil.getCurrentSelection(event));
		if (resources.length == 1 && resources[0] instanceof IProject project) {
			AddModuleNatureWizard.open(HandlerUtil.getActiveShell(event), project);
		}
		return null;
	}
}
