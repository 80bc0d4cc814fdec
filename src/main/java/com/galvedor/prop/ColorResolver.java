package com.galvedor.prop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves palette colours to concrete colours for a scheme ("light" or "dark"). A palette colour's scheme value
 * is a literal, or points at another colour (a {@code %reference} colour or a {@link ColorReference}), which is
 * resolved in turn; an undefined dark value uses the light one, an undefined light value the colour of the same
 * name (the last part of its reference name) in the base palette. References are looked up in the tree of the
 * property that holds them, then in the given roots, then by name in the base palette (the platform colours,
 * {@link ThemeSheetPalette}).
 */
public final class ColorResolver {
	private static volatile PropCnr basePalette;

	private ColorResolver() {
	}

	/** The result of a resolution. */
	public static final class Result {
		private final GColor color;
		private final String detail;

		Result(GColor color, String detail) {
			this.color = color;
			this.detail = detail;
		}

		/** @return true when a colour was found */
		public boolean isResolved() {
			return color != null;
		}

		/** @return the colour (it may be {@link GColor#INHERIT}), or {@link GColor#UNRESOLVED} when not resolved */
		public GColor getColor() {
			return color != null ? color : GColor.UNRESOLVED;
		}

		/** @return where the colour comes from, or why it is not resolved */
		public String getDetail() {
			return detail;
		}

		@Override
		public String toString() {
			return (color != null ? color.getString() : "unresolved") + " (" + detail + ")";
		}
	}

	private record Visit(GProp<?> color, String scheme) {
	}

	/** @return the installed base palette (its children are {@link PaletteColor}s by name), or null */
	public static PropCnr getBasePalette() {
		return basePalette;
	}

	static void setBasePalette(PropCnr palette) {
		basePalette = palette;
	}

	/**
	 * Resolve the value of a scheme of a palette colour.
	 *
	 * @param roots more trees to find referenced colours in, or null
	 * @param base  the base palette, or null
	 */
	public static Result resolveEntry(PaletteColor color, String scheme, List<PropCnr> roots, PropCnr base) {
		return entry(color, scheme, roots, base, new HashSet<>(), new ArrayList<>());
	}

	/**
	 * Resolve a colour reference.
	 *
	 * @param prop      the property holding the reference (its tree is searched first), or null
	 * @param reference the reference name of the colour, without '%'
	 * @param roots     more trees to find the colour in, or null
	 * @param base      the base palette, or null
	 */
	public static Result resolve(GProp<?> prop, String reference, String scheme, List<PropCnr> roots, PropCnr base) {
		return ref(prop, reference, scheme, roots, base, new HashSet<>(), new ArrayList<>());
	}

	private static Result entry(PropCnr color, String scheme, List<PropCnr> roots, PropCnr base, Set<Visit> seen, List<String> path) {
		String name = color.getReferencePropName() + " " + scheme;
		path.add(name);
		if (!seen.add(new Visit(color, scheme)))
			return new Result(null, "circular reference " + String.join(" -> ", path));
		GProp<?> v = value(color, scheme);
		if (v == null && !"light".equals(scheme))
			v = value(color, "light");
		if (v == null) {
			String n = color.getReferencePropName();
			PropCnr role = base != null && !color.isPropChildOf(base) && color != base ? palette(base.getProp(n.substring(n.lastIndexOf('/') + 1))) : null;
			return role != null ? entry(role, scheme, roots, base, seen, path) : new Result(null, color.getReferencePropName() + " has no " + scheme + " value");
		}
		if (v instanceof ColorReference r)
			return ref(color, r.getReference(), scheme, roots, base, seen, path);
		GColor c = ((ColorProp) v).getColor();
		if (c == null)
			return new Result(null, name + " is empty");
		return c.isReference() ? ref(color, c.getRef(), scheme, roots, base, seen, path) : new Result(c, String.join(" -> ", path));
	}

	private static GProp<?> value(PropCnr color, String scheme) {
		GProp<?> p = color.getProp(scheme);
		return p instanceof ColorReference || (p instanceof ColorProp cp && cp.getColor() != null) ? p : null;
	}

	private static PropCnr palette(GProp<?> p) {
		return p instanceof PaletteColor c ? c : null;
	}

	private static Result ref(GProp<?> from, String reference, String scheme, List<PropCnr> roots, PropCnr base, Set<Visit> seen, List<String> path) {
		if (reference == null || reference.isEmpty())
			return new Result(null, "no reference");
		GProp<?> p = from != null ? from.getPropFromReference(reference) : null;
		if (p == null && roots != null)
			for (PropCnr r : roots)
				if (r != null && (p = r.getPropFromReference(reference)) != null)
					break;
		if (p == null && base != null)
			p = base.getPropFromPath(reference);
		if (p instanceof PaletteColor c)
			return entry(c, scheme, roots, base, seen, path);
		return new Result(null, "%" + reference + (p == null ? " not found" : " is not a palette color"));
	}
}
