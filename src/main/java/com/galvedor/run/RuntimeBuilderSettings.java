package com.galvedor.run;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.RuntimeBuilderProps;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of a runtime build, taken from the runtime builder properties ({@code .iiziRun}) when the build is
 * prepared: every value below them by its path ("a/b"), secrets left out. Templates of the builder refer to them as
 * {@code ${path}}.
 */
public class RuntimeBuilderSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The assets folder of a module project, relative to the project. */
	private static final String ASSETS_DIRECTORY = "iiziModule/assets";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}\\s]+)\\}");

	private final TreeMap<String, String> values = new TreeMap<>();
	private final String outputPath;

	public RuntimeBuilderSettings(RuntimeBuilderProps props) {
		collect(props, props);
		outputPath = props.getOutputPath();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void collect(PropCnr root, PropCnr cnr) {
		for (GProp p : cnr.getProps())
			if (p instanceof PropCnr c)
				collect(root, c);
			else if (!p.isPropSecret()) {
				String s = p.toElementString(p.getPropValue());
				values.put(p.getRelativePropName(root), s != null ? s : "");
			}
	}

	/**
	 * Check the settings for a build and add what is wrong to the list. Errors: the output folder is a file, a
	 * template names an undefined setting. Warnings: a template uses an empty setting, the assets folder
	 * ({@code assets_folder} in the module's assets, "." for the assets themselves) is missing.
	 *
	 * @param reportErrors   whether errors are added
	 * @param reportWarnings whether warnings are added
	 * @param projectDir     the directory of the project
	 * @param templates      the template texts of the builder by template name, or null
	 * @param errors         receives the problems
	 */
	public void verify(boolean reportErrors, boolean reportWarnings, File projectDir, Map<String, String> templates, List<BuilderError> errors) {
		File out = new File(projectDir, outputPath);
		if (reportErrors && out.exists() && !out.isDirectory())
			errors.add(new BuilderError(true, RuntimeBuilderProps.OUTPUT_FOLDER, "Output folder '" + out.getPath() + "' is a file"));
		String assets = values.get("assets_folder");
		File assetsDir = new File(projectDir, ASSETS_DIRECTORY);
		if (reportWarnings && assets != null && !assets.isBlank() && !(assets.equals(".") ? assetsDir : new File(assetsDir, assets)).isDirectory())
			errors.add(new BuilderError(false, "assets_folder", "Assets folder '" + assets + "' does not exist in " + assetsDir.getPath()));
		if (templates == null)
			return;
		for (Map.Entry<String, String> t : new TreeMap<>(templates).entrySet()) {
			Matcher m = PLACEHOLDER.matcher(t.getValue() != null ? t.getValue() : "");
			while (m.find()) {
				String v = values.get(m.group(1));
				if (v == null) {
					if (reportErrors)
						errors.add(new BuilderError(true, t.getKey() + "/" + m.group(1), "Setting '" + m.group(1) + "' is not defined"));
				} else if (v.isBlank() && reportWarnings)
					errors.add(new BuilderError(false, t.getKey() + "/" + m.group(1), "Setting '" + m.group(1) + "' is empty"));
			}
		}
	}
}
