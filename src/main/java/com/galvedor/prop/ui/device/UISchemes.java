package com.galvedor.prop.ui.device;

/**
 * The colour schemes of the client: a theme family shown in a light or dark mode, written "family/mode".
 */
public final class UISchemes {
	/** A theme family, by the name the client's theme sheet gives it. */
	public enum Family {
		STANDARD("standard", "Standard"), SOFT("soft", "Soft"), CONTRAST("contrast", "High contrast");

		public final String name;
		public final String description;

		Family(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/** @return the family of a name, or null */
		public static Family get(String name) {
			for (Family f : values())
				if (f.name.equals(name))
					return f;
			return null;
		}
	}

	/** Light or dark. */
	public enum Mode {
		LIGHT("light", "Light"), DARK("dark", "Dark");

		public final String name;
		public final String description;

		Mode(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/** @return the mode of a name, or null */
		public static Mode get(String name) {
			for (Mode m : values())
				if (m.name.equals(name))
					return m;
			return null;
		}
	}

	/** A family in a mode. */
	public record Scheme(Family family, Mode mode) {
		/** @return "family/mode" */
		@Override
		public String toString() {
			return family.name + "/" + mode.name;
		}
	}

	public static final Family DEFAULT_FAMILY = Family.STANDARD;

	private UISchemes() {
	}
}
