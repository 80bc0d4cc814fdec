package com.galvedor.prop;

/**
 * A reference to a {@link TextTable}; it follows the table when its file is renamed or moved.
 */
public class TextTableReference extends ReferenceProp {
	private static final long serialVersionUID = 1L;

	public TextTableReference() {
	}

	public TextTableReference(Atom atom) {
		super(atom, null);
	}

	/**
	 * @param reference the reference name of the text table
	 */
	public TextTableReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?> getReferencedClass() {
		return TextTable.class;
	}

	/** @return the referenced text table, or null when it is not found */
	TextTable getTextTable() {
		return getReferencedProp() instanceof TextTable t ? t : null;
	}
}
