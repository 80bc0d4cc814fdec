/*
 * Interns property names so that each name maps to exactly one Atom, which lets atoms be compared
 * with ==. get creates atoms on demand through a concurrent map, the constants below are created
 * through get when the class initializes, and readResolve keeps a deserialized atom identical to
 * the interned one. Atoms sort by their name's natural string order.
 */
package com.galvedor.prop;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned property name: one instance per name, so atoms compare with {@code ==} as well as {@code equals}.
 */
public final class Atom implements Comparable<Atom>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The map must be declared before the constants, because each constant's initializer calls
	 * get, which reads this field during class initialization.
	 */
	private static final ConcurrentHashMap<String, Atom> atoms = new ConcurrentHashMap<>();

	public static final Atom APPS = get("apps");
	public static final Atom BADGE = get("badge");
	public static final Atom CACHE = get("cache");
	public static final Atom CLASS = get("class");
	public static final Atom CLIENT_STYLES = get("clientStyles");
	public static final Atom COMPONENTS = get("comps");
	public static final Atom CONTEXT_MENU = get("contextMenu");
	public static final Atom CONTEXT_MENU_REF = get("contextMenuRef");
	public static final Atom CSS_CLASSNAME = get("cssClassName");
	/** The name of the data container below a file container. */
	public static final Atom DATA_CONTAINER = get("$data");
	public static final Atom DESCR = get("descr");
	public static final Atom DEVICE = get("device");
	public static final Atom ENABLED = get("enabled");
	public static final Atom ENV = get("env");
	public static final Atom INPUT = get("input");
	public static final Atom LAYOUT = get("layout");
	public static final Atom LAYOUT_MANAGER = get("layoutManager");
	public static final Atom MESSAGE = get("message");
	public static final Atom NAME = get("name");
	public static final Atom PANEL = get("panel");
	public static final Atom PRIMARY = get("primary");
	public static final Atom PUSH = get("push");
	public static final Atom RANGE = get("range");
	public static final Atom READONLY = get("readonly");
	public static final Atom ROOT = get("root");
	public static final Atom SELECTOR = get("selector");
	public static final Atom SETTINGS = get("settings");
	public static final Atom STYLE = get("style");
	public static final Atom STYLES = get("styles");
	public static final Atom SYSTEM = get("system");
	public static final Atom TEXT = get("text");
	public static final Atom THEMES = get("themes");
	public static final Atom TITLE = get("title");
	public static final Atom TOOLTIP = get("tooltip");
	public static final Atom TRANSACTION = get("transaction");
	public static final Atom TYPE = get("type");
	public static final Atom UI_PREVIEW = get("uiPreview");
	public static final Atom VIRTUALSPACE = get("virtualSpace");
	public static final Atom VISIBLE = get("visible");
	public static final Atom VSFIELD = get("vsField");
	public static final Atom WEIGHT = get("weight");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	/**
	 * @param name the property name, not null nor empty
	 * @return the one atom of that name
	 */
	public static Atom get(String name) {
		// Null and empty names are refused, so every atom has a usable name.
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("Empty atom name");
		Atom a = atoms.get(name);
		// The plain lookup answers existing names without locking; computeIfAbsent makes
		// concurrent callers asking for the same new name receive the same instance.
		return a != null ? a : atoms.computeIfAbsent(name, Atom::new);
	}

	/** @return the atom of that name if it exists, else null */
	public static Atom find(String name) {
		// Unlike get, this never creates an atom, so looking up an unknown name does not grow the
		// map.
		return name == null ? null : atoms.get(name);
	}

	public String getAtomName() {
		return name;
	}

	/**
	 * Deserialization makes a new object; returning the interned atom of the same name keeps ==
	 * comparisons valid.
	 */
	private Object readResolve() {
		return get(name);
	}

	@Override
	public int compareTo(Atom o) {
		// Ordering follows String.compareTo, so "apps" sorts before "badge" and "Zed" before
		// "apps".
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
