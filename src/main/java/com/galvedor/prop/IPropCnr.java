package com.galvedor.prop;

/**
 * A container of properties, with named string values.
 */
public interface IPropCnr {
	void addProp2(IGProp<?> prop);

	Atom createUniqueAtom(String base);

	GProp<?>[] getProps();

	String getString(String name);

	void setString(String name, String value);

	void removeProp2(String name);
}
