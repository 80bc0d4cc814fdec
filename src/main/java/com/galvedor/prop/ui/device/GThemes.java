package com.galvedor.prop.ui.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The themes a panel (or the panels of a folder) may be shown with. Its text is a comma-separated list of theme
 * names, where {@code *desktop} stands for all desktop themes and {@code *mobile} for all mobile themes; a list
 * without desktop themes allows all desktop themes, one without mobile themes allows none.
 */
public final class GThemes {
	private static final String ALL_DESKTOP = "*desktop", ALL_MOBILE = "*mobile";
	/** The themes of a mobile panel: the default desktop theme and all mobile themes. */
	public static final GThemes DEFAULT_MOBILE = new GThemes(new UIThemes.Name[] { UIThemes.DEFAULT_DESKTOP_NAME }, null, true);

	private final UIThemes.Name[] desktop, mobile;
	private final boolean isMobile;

	private GThemes(UIThemes.Name[] desktop, UIThemes.Name[] mobile, boolean isMobile) {
		this.desktop = desktop;
		this.mobile = isMobile ? mobile : null;
		this.isMobile = isMobile;
	}

	/**
	 * @param text the theme list
	 * @throws IllegalArgumentException for an unknown theme name
	 */
	public GThemes(String text) {
		LinkedHashSet<UIThemes.Name> d = new LinkedHashSet<>(), m = new LinkedHashSet<>();
		boolean allD = false, allM = false;
		for (String s : text.split(",")) {
			s = s.trim();
			if (s.isEmpty())
				continue;
			if (s.equals(ALL_DESKTOP))
				allD = true;
			else if (s.equals(ALL_MOBILE))
				allM = true;
			else {
				UIThemes.Name n = UIThemes.Name.get(s);
				if (n == null)
					throw new IllegalArgumentException("Unknown theme '" + s + "'");
				(n.isMobile ? m : d).add(n);
			}
		}
		desktop = allD || d.isEmpty() ? null : d.toArray(UIThemes.NONE);
		isMobile = allM || !m.isEmpty();
		mobile = allM || !isMobile ? null : m.toArray(UIThemes.NONE);
	}

	/** @return the desktop themes allowed, null when all are */
	public UIThemes.Name[] getDesktopThemes() {
		return desktop != null ? desktop.clone() : null;
	}

	/** @return the mobile themes allowed, null when all are or ({@link #isMobile()} false) none */
	public UIThemes.Name[] getMobileThemes() {
		return mobile != null ? mobile.clone() : null;
	}

	/** @return whether mobile themes are allowed */
	public boolean isMobile() {
		return isMobile;
	}

	/**
	 * @param other the themes of an enclosing scope, or null for no restriction
	 * @return the themes allowed by both
	 */
	public GThemes mask(GThemes other) {
		if (other == null)
			return this;
		boolean m = isMobile && other.isMobile;
		return new GThemes(intersect(desktop, other.desktop), m ? intersect(mobile, other.mobile) : null, m);
	}

	private static UIThemes.Name[] intersect(UIThemes.Name[] a, UIThemes.Name[] b) {
		if (a == null || b == null)
			return a == null ? b : a;
		ArrayList<UIThemes.Name> l = new ArrayList<>();
		for (UIThemes.Name n : a)
			if (Arrays.asList(b).contains(n))
				l.add(n);
		return l.toArray(UIThemes.NONE);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GThemes t && t.isMobile == isMobile && Arrays.equals(t.desktop, desktop) && Arrays.equals(t.mobile, mobile);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(desktop) * 31 + Arrays.hashCode(mobile) + (isMobile ? 1 : 0);
	}

	/** @return the theme list */
	@Override
	public String toString() {
		ArrayList<String> l = new ArrayList<>();
		if (desktop == null)
			l.add(ALL_DESKTOP);
		else
			for (UIThemes.Name n : desktop)
				l.add(n.name);
		if (isMobile && mobile == null)
			l.add(ALL_MOBILE);
		else if (mobile != null)
			for (UIThemes.Name n : mobile)
				l.add(n.name);
		return String.join(",", l);
	}
}
