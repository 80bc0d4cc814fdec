package com.galvedor.prop;

/**
 * The recorder of an undoable change made of several property changes: each method performs the change and
 * records how to undo it.
 */
public interface IComplexOperation {
	void setPropValue(GProp<?> prop, Object newValue);

	void addProp(PropCnr parent, GProp<?> prop);

	/** @param index the index, -1 to append */
	void insertProp(PropCnr parent, GProp<?> prop, int index);

	void removeProp(GProp<?> prop);

	void renameProp(GProp<?> prop, Atom newName);

	/** Replace all errors of a property (null removes them). */
	void setPropError(GProp<?> prop, PropError error);

	void addPropError(GProp<?> prop, IPropErrorItem item);

	void removePropError(GProp<?> prop, String id);

	/** @param index the index in the new parent, -1 to append */
	void moveProp(GProp<?> prop, PropCnr newParent, Atom newName, int index);

	void reorderProps(PropCnr container, Atom[] order);
}
