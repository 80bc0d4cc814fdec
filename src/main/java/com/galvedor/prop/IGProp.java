package com.galvedor.prop;

/**
 * A property: a named value (or container) in a property tree.
 *
 * @param <T> the class of the value
 */
public interface IGProp<T> {
	Atom getPropAtom();

	String getPropName();

	T getPropValue();

	PropCnr getParent();
}
