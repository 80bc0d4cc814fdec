package com.zaltenex.run;

import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.PropVerification;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The iiziRun Builder: builds the runtimes of a module app (installable apps of the platforms) from its settings
 * ({@code .iiziRun}). It is given by the builder plug-in through {@code Activator.setRuntimeCreation}.
 */
public interface IRuntimeBuilder
{
	/** @return the texts of the builder's templates by template name, whose {@code ${setting}} names are checked */
	Map<String, String> getTemplateTexts(RuntimeBuilderSettings settings);

	/** @return the rows of the tooltip of the settings, or null for the default */
	List<TooltipItem> getTooltipPropertyList();

	/** @return true when the builder handled the event of a client (its own dialogs or actions) */
	boolean processRemoteEvent(EditorRuntimeBuilderProps props, File projectDir, RemoteEvent event);

	/** Adds the builder's own checks of the settings to the verification. */
	void verify(EditorRuntimeBuilderProps props, File projectDir, PropVerification verification);

	/**
	 * Builds the runtimes of a project into its output folder (run by {@link EditorRuntimeBuilderJob}).
	 *
	 * @return the result; an error or cancel status when the build did not complete
	 */
	IStatus build(IProject project, RuntimeBuilderSettings settings, IProgressMonitor monitor);
}
