/*
 * Checks the comma-separated Modules entry of a Module project and reports the Modules it pulls in
 * through dependencies. validate first rejects bad entries. It then walks module references
 * breadth-first from the current Module to collect every transitive dependency. It fails when any
 * of those is neither specified nor the Module itself. Results stay in the fields, and
 * getDescription runs validate and then reads them to build its hint text.
 */
package com.zaltenex.app;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Modules references verification.
 * Also collects the additional Modules included in the specified Modules
 */
public class ModulesEntryValidator implements IEntryValidator {
	/**
	 * Names taken from the entry, in entry order; cleared at the start of each validate run.
	 */
	private LinkedHashSet<String> specifiedModules = new LinkedHashSet<String>();
	private String[] dependencyNames;
	/**
	 * Transitive dependencies in discovery order. Membership also marks names as visited, so
	 * cyclic references end the walk.
	 */
	private final LinkedHashSet<String> includedModules = new LinkedHashSet<String>();

	public ModulesEntryValidator() {
	}

	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnr, String value,
			String[] option) {
		// Verify what is specified
		ModuleModel moduleModel = controller.getModuleModel();
		String moduleName = moduleModel.getProject().getName(); 
		specifiedModules.clear();
		// Entries are split on commas and trimmed, as the distribution reads them ("a, b").
		for (String specifiedModuleName :  value.trim().isEmpty() ? new String[0] : value.split(",")) {
			specifiedModuleName = specifiedModuleName.trim();
			// The first failing entry ends validation with its message. Checks run in this order:
			// empty, own name, not registered, duplicate. A blank value yields no entries at all.
			// "a,,b" fails on its empty middle entry, but "a," passes because split drops trailing
			// empty strings.
			if (specifiedModuleName.isEmpty())
				return "Empty Module name is not allowed";
			if (specifiedModuleName.equals(moduleName))
				return "Cannot specify its own Module name: "+specifiedModuleName;
			if (!ProjectManager.getInstance().isRegistered(specifiedModuleName))
				return "Module project not found: "+specifiedModuleName;
			if (!specifiedModules.add(specifiedModuleName))
				return "Module already specified: "+specifiedModuleName;
		}
		// Now verify also the included Modules
		includedModules.clear();
		// The queue is seeded with the direct references. Each polled name is looked up, and its
		// own references are queued only if new. Example: own refs [a], a refs [c], c refs [a]
		// gives included {a, c}, and the repeat of a is ignored.
		dependencyNames = moduleModel.getModuleNameReferences();
		ArrayDeque<String> detectedModuleNames = new ArrayDeque<String>();
		for (String dependencyModuleName : dependencyNames) {
			if (includedModules.add(dependencyModuleName))
				detectedModuleNames.add(dependencyModuleName);
		}
		while (!detectedModuleNames.isEmpty()) {
			String detectedModuleName = detectedModuleNames.poll();
			ModuleModel onwardDependModuleModel = ProjectManager.getInstance().getModuleModel(detectedModuleName);
			if (onwardDependModuleModel == null)
				return "Dependency to Module project not found: "+detectedModuleName;
			for (String onwardModuleName : onwardDependModuleModel.getModuleNameReferences()) {
				if (includedModules.add(onwardModuleName))
					detectedModuleNames.add(onwardModuleName);
			}
		}
		ArrayList<String> additionalModuleNames = new ArrayList<String>(includedModules);
		// Continuing the example with entry "a", the remainder is [c], so the result is "Dependent
		// Module must be specified: c". The own name is also removed in case a cycle leads back to
		// it.
		additionalModuleNames.removeAll(specifiedModules); // dependencies not yet specified
		additionalModuleNames.remove(moduleName);
		// Analyze whether the entry is not complete
		if (additionalModuleNames.size() == 1) 
			return "Dependent Module must be specified: "+additionalModuleNames.get(0);
		else if (!additionalModuleNames.isEmpty())
			return "Dependent Modules must be specified:\n"+
					"  - "+String.join("\n  - ", additionalModuleNames); 
		// null means the entry is accepted.
		return null;
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnr, String[] option) {
		// Reads the stored value for the edited atom from the first container, treating null as
		// empty.
		String value = cnr[0].getString(info.atom);
		if (value == null)
			value = "";
		// Called only to refresh the fields; its message is discarded.
		validate(controller, info, cnr, value, null);
		String warning = "";
		// includedModules also holds the direct dependencies, so the same names can appear again
		// in the dependency part below.
		if (includedModules.size() == 1) {
			warning += "\nOne additional Module project included: "+includedModules.iterator().next();
		} else if (!includedModules.isEmpty()) {
			warning += "\nAdditional Module projects included:\n"+
					"  - "+String.join("\n  - ", includedModules); 
		}
		String moduleProjectName = controller.getModuleModel().getProject().getName();
		if (dependencyNames != null) { // not set if validation stopped early
			if (dependencyNames.length == 1) {
				warning += "\nThe Module project "+moduleProjectName+
						" depends on "+dependencyNames[0];
			} else if (dependencyNames.length > 0) {
				warning += "\nThe Module project "+moduleProjectName+
						" depends on:\n"+
						"  - "+String.join("\n  - ", dependencyNames); 
			}
		}
		// A fixed phrase followed by one line group per warning.
		return "all modules to include."+warning;
	}

}
