package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites colour references when a palette colour (or a folder of them) is renamed or moved: every colour value
 * {@code %old} or {@code %old/...} (also in fills and strokes) and every {@link ColorReference} to such a name gets
 * the new name, when the new name resolves from the property holding it and the old one no longer does (so that a
 * colour of the same name in another module is left alone). A "root:" prefix and a leading '/' are kept.
 */
public final class ColorRefRefactor {
	private ColorRefRefactor() {
	}

	/**
	 * @param roots      the trees to rewrite
	 * @param oldRefName the old reference name of the colour or folder
	 * @param newRefName the new reference name
	 * @return the properties rewritten
	 */
	public static List<GProp<?>> rename(List<PropCnr> roots, String oldRefName, String newRefName) {
		List<GProp<?>> rewritten = new ArrayList<>();
		if (oldRefName == null || newRefName == null || oldRefName.equals(newRefName))
			return rewritten;
		for (PropCnr root : roots)
			if (root != null && !root.isDisposed())
				walk(root, strip(oldRefName), strip(newRefName), rewritten);
		return rewritten;
	}

	private static String strip(String ref) {
		return ref.startsWith("/") ? ref.substring(1) : ref;
	}

	private static void walk(PropCnr cnr, String oldRef, String newRef, List<GProp<?>> rewritten) {
		for (GProp<?> p : cnr.getProps()) {
			if (p instanceof PropCnr c) {
				walk(c, oldRef, newRef, rewritten);
				continue;
			}
			Object v = p.getPropValue(), n = null;
			if (p instanceof ColorReference r) {
				String s = rewrite(p, r.getReference(), oldRef, newRef);
				n = s != null ? new ReferenceString(s) : null;
			} else if (v instanceof GColor c)
				n = rewrite(p, c, oldRef, newRef);
			else if (v instanceof GFillSolid f && rewrite(p, f.getColor(), oldRef, newRef) instanceof GColor c)
				n = new GFillSolid(c, f.getWidth());
			else if (v instanceof GStroke s && rewrite(p, s.color, oldRef, newRef) instanceof GColor c)
				n = new GStroke(s.cap, s.join, s.miterLimit, s.width, s.style, c);
			if (n != null && set(p, n))
				rewritten.add(p);
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean set(GProp<?> p, Object value) {
		try {
			return ((GProp<Object>) p).setPropValue(value);
		} catch (PropValidateException e) {
			ILog.WARNING(ColorRefRefactor.class, "Color reference not rewritten: " + p.getFullPropName(), e);
			return false;
		}
	}

	private static GColor rewrite(GProp<?> p, GColor c, String oldRef, String newRef) {
		String s = c != null && c.isReference() ? rewrite(p, c.getRef(), oldRef, newRef) : null;
		return s != null ? GColor.ofRef(s) : null;
	}

	private static String rewrite(GProp<?> p, String ref, String oldRef, String newRef) {
		String s = rewrite(ref, oldRef, newRef);
		return s != null && p.getPropFromReference(s) != null && p.getPropFromReference(ref) == null ? s : null;
	}

	/** @return the reference with the old name (or folder) replaced, or null when it does not refer to it */
	static String rewrite(String ref, String oldRef, String newRef) {
		if (ref == null)
			return null;
		int colon = ref.indexOf(':');
		String head = colon >= 0 ? ref.substring(0, colon + 1) : "", path = ref.substring(head.length());
		if (path.startsWith("/")) {
			head += "/";
			path = path.substring(1);
		}
		if (path.equals(oldRef))
			return head + newRef;
		return path.startsWith(oldRef + "/") ? head + newRef + path.substring(oldRef.length()) : null;
	}
}
