package com.galvedor.prop;

/**
 * The CSS names of palette colours: a reference name such as {@code style/brand} becomes the custom property
 * {@code --style-brand}.
 */
public final class ColorSlug {
	private ColorSlug() {
	}

	/**
	 * @param reference the reference name of a colour
	 * @return the CSS custom property: "--" and the name, '/' turned into '-' and any character other than a
	 *         letter, digit, '-' or '_' into '_'
	 */
	public static String property(String reference) {
		String r = reference.startsWith("/") ? reference.substring(1) : reference;
		StringBuilder b = new StringBuilder(r.length() + 2).append("--");
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			b.append(c == '/' ? '-' : Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
		}
		return b.toString();
	}
}
