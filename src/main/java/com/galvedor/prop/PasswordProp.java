package com.galvedor.prop;

/**
 * A password or key: a text that is private (never sent to clients) and never shown in texts of the property.
 */
public class PasswordProp extends StringProp {
	private static final long serialVersionUID = 1L;

	public PasswordProp() {
	}

	public PasswordProp(Atom atom, String value) {
		super(atom, value);
	}

	@Override
	protected boolean isPropPrivateAtCreation() {
		return true;
	}

	@Override
	protected String paramString(boolean done) {
		return "name=" + getFullPropName() + ",value=" + (getString().isEmpty() ? "" : "***");
	}
}
