package com.galvedor.prop;

import java.util.List;
import java.util.TreeMap;

/**
 * The palette colours of an application as CSS for a client: every {@link PaletteColor} of the module trees is
 * resolved for the light and the dark scheme and declared as its custom property ({@link ColorSlug}), the light
 * values for {@code :root}, the dark ones for {@code .iz-dark}. The sheet is pushed as the string property
 * {@value #PROP} of the client tree, which sends it to the client.
 */
public final class AppPaletteCSS {
	/** The name of the property holding the sheet in a client tree. */
	public static final String PROP = "appPaletteCSS";

	private AppPaletteCSS() {
	}

	/**
	 * @param target the client tree
	 * @param roots  the module trees whose palette colours are sent
	 * @param base   the base palette colours resolve against, or null
	 * @return true when the sheet of the client changed
	 */
	public static boolean push(PropCnr target, List<PropCnr> roots, PropCnr base) {
		if (target == null || target.isDisposed())
			return false;
		String css = createCSS(roots, base);
		if (css.equals(target.getString(PROP)))
			return false;
		target.setString(PROP, css);
		return true;
	}

	/** @return the sheet of the palette colours of the trees */
	static String createCSS(List<PropCnr> roots, PropCnr base) {
		TreeMap<String, String[]> colors = new TreeMap<>();
		for (PropCnr root : roots)
			for (PaletteColor c : root.getAllProps(PaletteColor.class))
				colors.computeIfAbsent(ColorSlug.property(c.getReferencePropName()),
						k -> new String[] { css(ColorResolver.resolveEntry(c, "light", roots, base)), css(ColorResolver.resolveEntry(c, "dark", roots, base)) });
		StringBuilder light = new StringBuilder(":root{"), dark = new StringBuilder(".iz-dark{");
		colors.forEach((name, v) -> {
			if (v[0] != null)
				light.append(name).append(':').append(v[0]).append(';');
			if (v[1] != null)
				dark.append(name).append(':').append(v[1]).append(';');
		});
		return light.append("}\n").append(dark).append("}\n").toString();
	}

	private static String css(ColorResolver.Result r) {
		return r.isResolved() && !r.getColor().isInherited() ? r.getColor().getCSSValue() : null;
	}
}
