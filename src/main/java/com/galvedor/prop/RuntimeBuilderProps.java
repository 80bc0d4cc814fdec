package com.galvedor.prop;

/**
 * The settings of the runtime builder (file {@code .iiziRun}): output folder, assets folder, text table of the
 * application, signing certificates ...
 */
public class RuntimeBuilderProps extends PropCnr {
	private static final long serialVersionUID = 1L;
	/** The child holding the output folder, relative to the project. */
	public static final String OUTPUT_FOLDER = "output_folder";

	public RuntimeBuilderProps() {
	}

	public RuntimeBuilderProps(Atom atom) {
		super(atom);
	}

	/** @return the output folder relative to the project, {@code output} when unset */
	public String getOutputPath() {
		String s = getString(OUTPUT_FOLDER);
		return s != null && !s.isBlank() ? s.trim() : "output";
	}

	/** @return the text table of the application ({@code app_textTable}), or null when unset or not found */
	public TextTable getTextTable() {
		return getProp("app_textTable") instanceof TextTableReference r ? r.getTextTable() : null;
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		String out = getOutputPath().replace('\\', '/');
		if (out.startsWith("/") || out.matches("^[A-Za-z]:.*") || ("/" + out + "/").contains("/../"))
			verification.add(new PropVerificationError(this, OUTPUT_FOLDER, PropVerificationError.Severity.ERROR, "Output folder",
					"The output folder must be a folder inside the project: " + out));
		return true;
	}

	@Override
	public RuntimeBuilderProps clone() {
		try {
			return (RuntimeBuilderProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
