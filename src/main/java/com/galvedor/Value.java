package com.galvedor;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;

/**
 * A typed value, as held by a field of a VirtualSpace: null, text, boolean, number, date, time or
 * duration.
 */
public final class Value {

	/** The kinds of values with their Java classes. */
	public enum Type {
		NULL(null), STRING(String.class), BOOLEAN(Boolean.class), INTEGER(Integer.class), LONG(Long.class), DOUBLE(Double.class),
		DECIMAL(BigDecimal.class), DATE(LocalDate.class), TIME(LocalTime.class), DATETIME(LocalDateTime.class), DURATION(Duration.class);

		final Class<?> valueClass;

		Type(Class<?> valueClass) {
			this.valueClass = valueClass;
		}
	}

	/** The type of the value. */
	public final Type type;
	private final Object value;

	/**
	 * @param value null, or a String, Boolean, Integer, Long, Double, BigDecimal, LocalDate,
	 * LocalTime, LocalDateTime or Duration
	 * @throws IllegalArgumentException for any other class
	 */
	public Value(Object value) {
		this.type = typeOf(value);
		this.value = value;
	}

	private static Type typeOf(Object value) {
		if (value == null)
			return Type.NULL;
		for (Type t : Type.values())
			if (t.valueClass == value.getClass())
				return t;
		throw new IllegalArgumentException("Unsupported value class " + value.getClass().getName());
	}

	/**
	 * True when the fully qualified class name (or primitive name) can be the class of a value.
	 */
	public static boolean isTypeClassValid(String className) {
		switch (className) {
		case "boolean":
		case "int":
		case "long":
		case "double":
			return true;
		}
		for (Type t : Type.values())
			if (t.valueClass != null && t.valueClass.getName().equals(className))
				return true;
		return false;
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * The value as text for a user.
	 *
	 * @param format "period" writes a duration in words ("1 day 2 hours 30 seconds"); otherwise
	 * numbers, dates and times are formatted for the locale, and other values use their plain text
	 * @param locale the locale of the text
	 */
	public String getString(String format, LocaleInfo locale) {
		switch (type) {
		case NULL:
			return "";
		case DURATION:
			if ("period".equals(format))
				return periodText((Duration) value);
			return value.toString();
		case INTEGER:
		case LONG:
		case DOUBLE:
		case DECIMAL:
			return NumberFormat.getInstance(locale.getLocale()).format(value);
		case DATE:
			return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale.getLocale()).format((LocalDate) value);
		case TIME:
			return DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(locale.getLocale()).format((LocalTime) value);
		case DATETIME:
			return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale.getLocale()).format((LocalDateTime) value);
		default:
			return value.toString();
		}
	}

	private static String periodText(Duration d) {
		long[] parts = { d.toDaysPart(), d.toHoursPart(), d.toMinutesPart(), d.toSecondsPart(), d.toMillisPart() };
		String[] names = { "day", "hour", "minute", "second", "millisecond" };
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0) {
				if (b.length() > 0)
					b.append(' ');
				b.append(parts[i]).append(' ').append(names[i]).append(parts[i] == 1 ? "" : "s");
			}
		}
		return b.length() == 0 ? "0 milliseconds" : b.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Value v && v.type == type && Objects.equals(v.value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return type == Type.NULL ? "null" : value.toString();
	}
}
