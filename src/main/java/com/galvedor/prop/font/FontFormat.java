package com.galvedor.prop.font;

import java.util.Locale;

/**
 * The format of a font file, known by its file name extension.
 */
public enum FontFormat {
	UNDEFINED(null, null), TrueType("truetype", "ttf"), OpenType("opentype", "otf"), WOFF("woff", "woff"), WOFF2("woff2", "woff2"),
	EOT("embedded-opentype", "eot"), SVG("svg", "svg");

	/** The format hint of a CSS {@code @font-face src}, null when undefined. */
	public final String type;
	private final String extension;

	FontFormat(String type, String extension) {
		this.type = type;
		this.extension = extension;
	}

	/** @return the format of a file (or reference) name by its extension, {@link #UNDEFINED} when unknown */
	static FontFormat fromFileName(String name) {
		int dot = name != null ? name.lastIndexOf('.') : -1;
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
			for (FontFormat f : values())
				if (ext.equals(f.extension))
					return f;
		}
		return UNDEFINED;
	}
}
