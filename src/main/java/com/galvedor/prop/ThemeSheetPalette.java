package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.prop.ui.device.UISchemes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the base palettes of the theme families from the theme sheet of the client files
 * ({@code iz/css/iiziThemes.css}). A rule whose selector has the class {@code iz-family-<family>} gives the light
 * colours of the family, one that also has {@code iz-dark} its dark colours; each declaration
 * {@code --<name>: <colour>} is the colour {@code name} ({@code #rgb}, {@code #rrggbb}, {@code #rrggbbaa},
 * {@code rgb()}/{@code rgba()}, {@code transparent} or {@code var(--<other>)}). The palette of the default family
 * ({@link UISchemes#DEFAULT_FAMILY}, else the first family of the sheet) is installed as
 * {@link ColorResolver#getBasePalette()}.
 */
public final class ThemeSheetPalette {
	/** The theme sheet below the client files root. */
	public static final String SHEET = "iz/css/iiziThemes.css";
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
	private static final Pattern FAMILY = Pattern.compile("\\.iz-family-([A-Za-z0-9_-]+)");
	private static final Pattern DECL = Pattern.compile("--([A-Za-z0-9_-]+)\\s*:\\s*([^;]+)");
	private static final Pattern RGB = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([0-9.]+%?)\\s*)?\\)");
	private static final Pattern VAR = Pattern.compile("var\\(\\s*--([A-Za-z0-9_-]+)\\s*\\)");

	private ThemeSheetPalette() {
	}

	/**
	 * Install the base palette of the default family from the theme sheet below a client files root.
	 *
	 * @param webRoot the path of the client files root, or null
	 * @return true when a palette was installed
	 */
	public static boolean installFromWebRoot(String webRoot) {
		if (webRoot == null)
			return false;
		File sheet = new File(webRoot, SHEET);
		String css = read(sheet);
		Matcher m = css != null ? FAMILY.matcher(css) : null;
		PropCnr palette = css != null ? parse(css, UISchemes.DEFAULT_FAMILY.name) : null;
		if (palette == null && m != null && m.find())
			palette = parse(css, m.group(1));
		if (palette == null) {
			ILog.WARNING(ThemeSheetPalette.class, "No theme family found in " + sheet);
			return false;
		}
		ColorResolver.setBasePalette(palette);
		return true;
	}

	/**
	 * @return the palette of a theme family (named by the family, holding one {@link PaletteColor} per colour), or
	 *         null when the sheet cannot be read or has no such family
	 */
	public static PropCnr readFamily(File sheet, String family) {
		String css = read(sheet);
		return css != null && family != null ? parse(css, family) : null;
	}

	private static String read(File sheet) {
		try {
			return Files.readString(sheet.toPath(), StandardCharsets.UTF_8).replaceAll("(?s)/\\*.*?\\*/", "");
		} catch (IOException e) {
			ILog.WARNING(ThemeSheetPalette.class, "Theme sheet not read: " + sheet + ": " + e.getMessage());
			return null;
		}
	}

	static PropCnr parse(String css, String family) {
		PropCnr palette = new PropCnr(Atom.get(family));
		boolean found = false;
		Matcher rule = RULE.matcher(css);
		while (rule.find()) {
			String scheme = null;
			for (String sel : rule.group(1).split(",")) {
				Matcher f = FAMILY.matcher(sel);
				while (f.find())
					if (f.group(1).equals(family))
						scheme = sel.contains(".iz-dark") ? "dark" : scheme == null ? "light" : scheme;
			}
			if (scheme == null)
				continue;
			found = true;
			Matcher d = DECL.matcher(rule.group(2));
			while (d.find())
				put(palette, d.group(1), scheme, d.group(2).trim());
		}
		return found ? palette : null;
	}

	private static void put(PropCnr palette, String name, String scheme, String value) {
		GProp<?> v;
		Matcher var = VAR.matcher(value);
		if (var.matches())
			v = new ColorReference(Atom.get(scheme), var.group(1));
		else {
			GColor c = color(value);
			if (c == null)
				return;
			v = new ColorProp(Atom.get(scheme), c);
		}
		PaletteColor color = palette.getProp(name) instanceof PaletteColor p ? p : new PaletteColor(Atom.get(name));
		if (color.getParent() == null)
			palette.addProp2(color);
		color.setProp2(v);
	}

	private static GColor color(String v) {
		String s = v.toLowerCase(Locale.ROOT);
		try {
			if (s.matches("#[0-9a-f]{3}"))
				return GColor.parse("#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3));
			if (s.startsWith("#") || s.equals("transparent") || s.equals("inherit"))
				return GColor.parse(s);
			Matcher m = RGB.matcher(s);
			if (!m.matches())
				return null;
			String a = m.group(4);
			int alpha = a == null ? 255 : a.endsWith("%") ? (int) Math.round(Double.parseDouble(a.substring(0, a.length() - 1)) * 2.55)
					: (int) Math.round(Double.parseDouble(a) * 255);
			return new GColor(Math.clamp(alpha, 0, 255) << 24 | Math.min(255, Integer.parseInt(m.group(1))) << 16
					| Math.min(255, Integer.parseInt(m.group(2))) << 8 | Math.min(255, Integer.parseInt(m.group(3))), true);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
