/*
 * Converts a Value to and from its typed text: the name before '=' picks the Java parser for the
 * rest, and getPropValue0 sends strings in that form through the same path while wrapping any
 * other object directly.
 */
package com.galvedor.prop;

import com.galvedor.Value;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * A typed value property ({@link Value}); its text form is {@code TYPE=text}, for instance {@code INTEGER=12} or
 * {@code DURATION=PT1H}, and {@code NULL} for the null value.
 */
public class ValueProp extends GProp<Value> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { Value.class };

	public ValueProp() {
	}

	public ValueProp(Atom atom, Value value) {
		super(atom);
		setPropValueIncognito(value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(Value v) {
		return v == null ? null : v.isNull() ? "NULL" : v.type.name() + "=" + v;
	}

	@Override
	public Value fromElementString(String s) throws PropValidateException {
		if (s == null || s.isBlank())
			return null;
		int eq = s.indexOf('=');
		// Text after '=' is trimmed for each type but STRING, so "STRING= a " keeps " a "; with no
		// '=' the text is empty, which lets "NULL" parse.
		String type = (eq < 0 ? s : s.substring(0, eq)).trim(), t = eq < 0 ? "" : s.substring(eq + 1);
		try {
			// An unknown type name or bad text throws a RuntimeException, reported below with the
			// whole input.
			return new Value(switch (Value.Type.valueOf(type)) {
			case NULL -> null;
			case STRING -> t;
			case BOOLEAN -> Boolean.valueOf(t.trim());
			case INTEGER -> Integer.valueOf(t.trim());
			case LONG -> Long.valueOf(t.trim());
			case DOUBLE -> Double.valueOf(t.trim());
			case DECIMAL -> new BigDecimal(t.trim());
			case DATE -> LocalDate.parse(t.trim());
			case TIME -> LocalTime.parse(t.trim());
			case DATETIME -> LocalDateTime.parse(t.trim());
			case DURATION -> Duration.parse(t.trim());
			});
		} catch (RuntimeException e) {
			throw new PropValidateException(this, "Not a value: '" + s + "'");
		}
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		// Only a prefix at index above 0 that names a type counts, so "a=b" and "=x" become string
		// values.
		return foreign instanceof String s && s.indexOf('=') > 0 && isTypeName(s.substring(0, s.indexOf('=')).trim())
				? fromElementString(s)
				: new Value(foreign);
	}

	private static boolean isTypeName(String name) {
		for (Value.Type type : Value.Type.values())
			if (type.name().equals(name))
				return true;
		return false;
	}
}
