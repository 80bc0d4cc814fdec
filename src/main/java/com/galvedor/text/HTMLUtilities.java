package com.galvedor.text;

import java.util.Map;

/**
 * Escaping of texts put into HTML.
 */
public final class HTMLUtilities {

	private static final Map<String, String> ENTITIES = Map.ofEntries(Map.entry("amp", "&"), Map.entry("lt", "<"), Map.entry("gt", ">"),
			Map.entry("quot", "\""), Map.entry("apos", "'"), Map.entry("nbsp", "\u00A0"), Map.entry("copy", "\u00A9"), Map.entry("reg", "\u00AE"),
			Map.entry("trade", "\u2122"), Map.entry("euro", "\u20AC"), Map.entry("hellip", "\u2026"), Map.entry("mdash", "\u2014"),
			Map.entry("ndash", "\u2013"), Map.entry("laquo", "\u00AB"), Map.entry("raquo", "\u00BB"), Map.entry("shy", "\u00AD"));

	private HTMLUtilities() {
	}

	/**
	 * Escapes {@code & < >} for HTML text content.
	 *
	 * @param lineBreaks true to write line breaks as {@code <br>}
	 */
	public static String escapeString(String s, boolean lineBreaks) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '\n' -> b.append(lineBreaks ? "<br>" : "\n");
			case '\r' -> {
				if (!lineBreaks)
					b.append(c);
			}
			default -> b.append(c);
			}
		}
		return b.toString();
	}

	/** Escapes {@code & < > " '} for an attribute value or a text inside markup. */
	public static String escapeTagValueString(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '"' -> b.append("&quot;");
			case '\'' -> b.append("&#39;");
			default -> b.append(c);
			}
		}
		return b.toString();
	}

	/** Writes every character outside ASCII as a numeric character reference, e.g. {@code &#xe900;}. */
	public static String escapeCharsCodes(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		s.codePoints().forEach(cp -> {
			if (cp < 0x80)
				b.append((char) cp);
			else
				b.append("&#x").append(Integer.toHexString(cp)).append(';');
		});
		return b.toString();
	}

	/**
	 * The text of a character entity without {@code &} and {@code ;} ("amp", "#65", "#x41"), or
	 * null when unknown.
	 */
	static String decodeEntity(String name) {
		if (name.startsWith("#")) {
			try {
				boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
				int cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
				return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return ENTITIES.get(name);
	}
}
