package com.galvedor.run;

/**
 * A problem found by {@link RuntimeBuilderSettings#verify}: an error stops the build, a warning is reported.
 */
public class BuilderError {
	/** True for an error, false for a warning. */
	public final boolean isError;
	/** Where the problem is: a setting name, or "template name/setting name". */
	public final String location;
	/** The text of the problem. */
	public final String error;

	public BuilderError(boolean isError, String location, String error) {
		this.isError = isError;
		this.location = location;
		this.error = error;
	}

	@Override
	public String toString() {
		return (isError ? "Error: " : "Warning: ") + location + " - " + error;
	}
}
