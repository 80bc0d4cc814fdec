package com.galvedor.api.vs;

import com.galvedor.Value;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ValueProp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Declares a setting of a Java actor class, which the designer edits as a custom property of the component using
 * the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(JavaActorParam.List.class)
public @interface JavaActorParam {

	/** The property name of the setting. */
	String name();

	/** The label in the property editor. */
	String prompt() default "";

	/** The tooltip in the property editor. */
	String tooltip() default "";

	/** The kind of value. */
	Type type();

	/** The default, as text of the type. */
	String defaultInput() default "";

	/** Whether a value type (other than Boolean, String, Integer) may be null. */
	boolean allowNull() default true;

	/** Several settings on one class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface List {
		JavaActorParam[] value();
	}

	/** Parses the text of a value. */
	@FunctionalInterface
	interface Parser {
		Object parse(String text) throws ParseException;
	}

	/** The kinds of typed values ({@link Value}) a setting can have besides Boolean, String and Integer. */
	enum ValueType {
		LONG(Long::valueOf, 0L), DOUBLE(Double::valueOf, 0.0), DECIMAL(BigDecimal::new, BigDecimal.ZERO), DATE(LocalDate::parse, LocalDate.EPOCH),
		TIME(LocalTime::parse, LocalTime.MIDNIGHT), DATETIME(LocalDateTime::parse, LocalDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT)),
		DURATION(Duration::parse, Duration.ZERO);

		/** Parses the text of a value of this type (a number, or ISO 8601 for dates, times and durations). */
		public final Parser valueObject;
		private final Object defaultValue;

		ValueType(Parser parser, Object defaultValue) {
			this.valueObject = s -> parser.parse(s.trim());
			this.defaultValue = defaultValue;
		}

		/** @return the default value of the type (zero, the epoch, midnight) */
		public Value createDefault() {
			return new Value(defaultValue);
		}
	}

	/** The kinds of settings with their property classes. */
	enum Type {
		Boolean(BoolProp.class, null), String(StringProp.class, null), Integer(IntProp.class, null), Long(ValueProp.class, ValueType.LONG),
		Double(ValueProp.class, ValueType.DOUBLE), Decimal(ValueProp.class, ValueType.DECIMAL), Date(ValueProp.class, ValueType.DATE),
		Time(ValueProp.class, ValueType.TIME), DateTime(ValueProp.class, ValueType.DATETIME), Duration(ValueProp.class, ValueType.DURATION);

		/** The property class of the setting. */
		public final Class<GProp<?>> propertyClass;
		/** The value type of a {@link ValueProp} setting, null for the others. */
		public final ValueType valueType;

		@SuppressWarnings("unchecked")
		Type(Class<?> propertyClass, ValueType valueType) {
			this.propertyClass = (Class<GProp<?>>) propertyClass;
			this.valueType = valueType;
		}
	}
}
