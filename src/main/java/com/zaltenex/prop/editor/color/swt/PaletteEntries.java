package com.zaltenex.prop.editor.color.swt;

import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of the Palette tab of the colour chooser: for the module of the edited property first, then for the
 * other loaded modules, a heading and the palette colours of the module; then the platform roles (the colours of
 * the base palette). Each colour has its light and dark value resolved.
 */
public final class PaletteEntries {

	/**
	 * A row: a heading (not selectable) or a palette colour with its reference name and resolved values.
	 */
	public record Entry(String label, String ref, int light, boolean lightResolved, int dark, boolean darkResolved, boolean selectable) {

		public boolean isSelectable() {
			return selectable;
		}

		/** @return the colour of the scheme shown by the application (dark or light), unresolved magenta if none */
		public int literal(boolean darkScheme) {
			if (darkScheme ? darkResolved : lightResolved)
				return darkScheme ? dark : light;
			return GColor.UNRESOLVED.getColor();
		}
	}

	private PaletteEntries() {
	}

	/**
	 * @param moduleRoots the root containers of the loaded modules
	 * @param property    the edited property (its module comes first), or null
	 * @param basePalette the base palette of the platform roles, or null
	 */
	public static List<Entry> entries(List<PropCnr> moduleRoots, GProp<?> property, PropCnr basePalette) {
		Set<PropCnr> roots = new LinkedHashSet<>();
		PropCnr own = property != null ? property.getRootParent() : null;
		if (own != null)
			roots.add(own);
		if (moduleRoots != null)
			roots.addAll(moduleRoots);
		List<PropCnr> rootList = new ArrayList<>(roots);
		List<Entry> entries = new ArrayList<>();
		for (PropCnr root : roots) {
			if (root == basePalette)
				continue;
			List<PaletteColor> colors = new ArrayList<>();
			collect(root, colors);
			if (colors.isEmpty())
				continue;
			String name = root.getPropName();
			entries.add(new Entry(name != null ? name : "Module", null, 0, false, 0, false, false));
			for (PaletteColor c : colors)
				entries.add(entry(c.getReferencePropName(), c.getReferencePropName(), c, rootList, basePalette));
		}
		if (basePalette != null && basePalette.getPropCount() > 0) {
			entries.add(new Entry("Platform roles", null, 0, false, 0, false, false));
			for (GProp<?> p : basePalette.getProps())
				if (p instanceof PaletteColor c)
					entries.add(entry(c.getPropName(), c.getPropName(), c, rootList, basePalette));
		}
		return entries;
	}

	/** @return the text of a value: #RRGGBB (#RRGGBBAA when not opaque), or "unresolved" */
	public static String hex(int argb, boolean resolved) {
		return resolved ? new GColor(argb, true).getString() : "unresolved";
	}

	private static Entry entry(String label, String ref, PaletteColor c, List<PropCnr> roots, PropCnr base) {
		ColorResolver.Result light = ColorResolver.resolveEntry(c, "light", roots, base);
		ColorResolver.Result dark = ColorResolver.resolveEntry(c, "dark", roots, base);
		boolean lr = light.isResolved() && !light.getColor().isInherited() && !light.getColor().isReference();
		boolean dr = dark.isResolved() && !dark.getColor().isInherited() && !dark.getColor().isReference();
		return new Entry(label, ref, lr ? light.getColor().getColor() : 0, lr, dr ? dark.getColor().getColor() : 0, dr, true);
	}

	private static void collect(PropCnr cnr, List<PaletteColor> colors) {
		for (GProp<?> p : cnr.getProps()) {
			if (p instanceof PaletteColor c)
				colors.add(c);
			else if (p instanceof PropCnr child)
				collect(child, colors);
		}
	}
}
