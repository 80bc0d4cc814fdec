/*
 * Holds an error item's identifier, message and severity unchanged, and compares items by all
 * three fields and their exact class.
 */
package com.galvedor.prop;

import java.util.Objects;

/**
 * A plain error item.
 */
public class PropErrorItem implements IPropErrorItem {
	private final String id, message;
	private final int severity;

	public PropErrorItem(String id, String message, int severity) {
		this.id = id;
		this.message = message;
		this.severity = severity;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getSeverity() {
		return severity;
	}

	@Override
	public boolean equals(Object o) {
		// Comparing exact classes keeps a subclass item from equalling a plain item with the same
		// fields.
		return o != null && o.getClass() == getClass() && Objects.equals(id, ((PropErrorItem) o).id)
				&& Objects.equals(message, ((PropErrorItem) o).message) && severity == ((PropErrorItem) o).severity;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, message, severity);
	}

	@Override
	public String toString() {
		// Severities between WARNING and ERROR read as "Info"; a null identifier drops the "id: "
		// prefix.
		return (severity >= ERROR ? "Error " : severity == WARNING ? "Warning " : "Info ") + (id != null ? id + ": " : "") + message;
	}
}
