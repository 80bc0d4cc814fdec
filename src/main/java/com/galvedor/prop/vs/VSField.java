package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;

/**
 * A field of a VirtualSpace: its value class {@code type} (a Java class name, or boolean, int, long, double), its
 * value {@code value} and whether it takes null ({@code nullAllowed}).
 */
public class VSField extends VSComponent {
	private static final long serialVersionUID = 1L;

	public VSField() {
	}

	public VSField(Atom atom) {
		super(atom);
	}

	/** @return false for a primitive type, else the {@code nullAllowed} setting (default true) */
	public boolean isNullAllowed() {
		String t = getString(Atom.TYPE);
		if (t != null && switch (t.trim()) {
		case "boolean", "int", "long", "double" -> true;
		default -> false;
		})
			return false;
		return getBool("nullAllowed", true);
	}

	/** @return the value as held, a null value when unset */
	public Value getRawValue() {
		Object v = getPropValue("value", Value.class);
		return v instanceof Value x ? x : new Value(null);
	}
}
