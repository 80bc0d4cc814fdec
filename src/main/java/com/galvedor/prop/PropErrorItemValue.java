package com.galvedor.prop;

import java.util.Objects;

/**
 * An error about an input that could not be made a value; it keeps the input so that it can be edited again. Its
 * identifier is null.
 */
public class PropErrorItemValue extends PropErrorItem {
	private final String input;

	public PropErrorItemValue(String input, String message) {
		super(null, message, ERROR);
		this.input = input;
	}

	public String getInput() {
		return input;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(input, ((PropErrorItemValue) o).input);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(input);
	}
}
