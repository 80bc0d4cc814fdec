package com.galvedor.prop.ui.device;

import java.util.ArrayList;

/**
 * The client themes: desktop themes for browsers and mobile themes for mobile devices.
 */
public final class UIThemes {
	/** A theme by its client name. */
	public enum Name {
		DESKTOP_FLAT("flat", "Flat", false), DESKTOP_CLARO("claro", "Claro", false), DESKTOP_DBOOTSTRAP("dbootstrap", "Bootstrap", false),
		MOBILE_IOS_7("ios7", "iOS 7", true), MOBILE_ANDROID("android", "Android", true), MOBILE_HOLODARK("holodark", "Android Holo Dark", true),
		MOBILE_WINDOWS("windows", "Windows", true);

		/** The name of the theme on the client. */
		public final String name;
		/** The name shown to a user. */
		public final String description;
		/** Whether it is a theme of mobile devices. */
		public final boolean isMobile;

		Name(String name, String description, boolean isMobile) {
			this.name = name;
			this.description = description;
			this.isMobile = isMobile;
		}

		/** @return the theme of a client name, or null */
		static Name get(String name) {
			for (Name n : values())
				if (n.name.equals(name))
					return n;
			return null;
		}
	}

	public static final Name DEFAULT_DESKTOP_NAME = Name.DESKTOP_FLAT;
	public static final Name DEFAULT_MOBILE_NAME = Name.MOBILE_IOS_7;
	/** No theme. */
	public static final Name[] NONE = {};

	private UIThemes() {
	}

	/** @return all desktop themes, the default first */
	public static Name[] getAllDesktopThemes() {
		return of(false);
	}

	/** @return all mobile themes, the default first */
	public static Name[] getAllMobileThemes() {
		return of(true);
	}

	private static Name[] of(boolean mobile) {
		ArrayList<Name> l = new ArrayList<>();
		for (Name n : Name.values())
			if (n.isMobile == mobile)
				l.add(n);
		return l.toArray(NONE);
	}

	/**
	 * @param mobile whether a mobile (else a desktop) theme is wanted
	 * @param names  the themes to choose from
	 * @return the first theme of the kind in the order of preference (the default first), or null when the names
	 *         hold none of the kind
	 */
	public static Name getPrioritized(boolean mobile, Name[] names) {
		for (Name n : of(mobile))
			for (Name x : names)
				if (x == n)
					return n;
		return null;
	}
}
