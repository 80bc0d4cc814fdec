package com.galvedor.prop;

/**
 * A text property; its value is never null ("" when unset).
 */
public class StringProp extends GProp<String> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { String.class };

	public StringProp() {
		setPropValueIncognito("");
	}

	public StringProp(Atom atom) {
		this(atom, "");
	}

	public StringProp(Atom atom, String value) {
		super(atom);
		setPropValueIncognito(value != null ? value : "");
	}

	/** @return the text, "" when unset */
	public String getString() {
		String s = getPropValue();
		return s != null ? s : "";
	}

	/** @return the text, or the default when it is empty */
	public String getString(String defaultValue) {
		String s = getString();
		return s.isEmpty() ? defaultValue : s;
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String fromElementString(String s) {
		return s != null ? s : "";
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) {
		return String.valueOf(foreign);
	}

	@Override
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) throws PropException {
		return super.modifyPropValue(oldValue, newValue != null ? newValue : "", propMgr);
	}
}
