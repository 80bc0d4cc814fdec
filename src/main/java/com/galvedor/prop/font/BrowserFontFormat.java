package com.galvedor.prop.font;

/**
 * The font formats a kind of browser loads, best first.
 */
public enum BrowserFontFormat {
	/** The Internet Explorer engine: no WOFF2. */
	MSIE(FontFormat.WOFF, FontFormat.EOT, FontFormat.TrueType, FontFormat.OpenType),
	/** Current browsers. */
	ALL(FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType, FontFormat.SVG, FontFormat.EOT);

	private final FontFormat[] formats;

	BrowserFontFormat(FontFormat... formats) {
		this.formats = formats;
	}

	/** @return the rank of a format (0 best), -1 when the browser does not load it */
	int rank(FontFormat format) {
		for (int i = 0; i < formats.length; i++)
			if (formats[i] == format)
				return i;
		return -1;
	}
}
