package com.galvedor.prop;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * An error found by verification. It is attached either to a property, or to a container for a child that is
 * missing. Verification items replace those of the previous verification.
 */
public class PropVerificationError implements IPropErrorItem {
	public enum Severity {
		INFO, WARNING, ERROR
	}

	private final String id, title, message;
	private final Severity severity;
	private final GProp<?> prop;
	private final Atom child;

	/**
	 * @param id       identifier of the error within the property
	 * @param severity the severity
	 * @param title    the title (usually the property's label)
	 * @param prop     the property in error
	 * @param message  the message
	 */
	public PropVerificationError(String id, Severity severity, String title, GProp<?> prop, String message) {
		this(id, severity, title, prop, null, message);
	}

	/**
	 * @param args the arguments of a {@link MessageFormat} message
	 */
	public PropVerificationError(String id, Severity severity, String title, GProp<?> prop, String message, String[] args) {
		this(id, severity, title, prop, null, args != null && args.length > 0 ? MessageFormat.format(message, (Object[]) args) : message);
	}

	/**
	 * An error of a container about its child, typically one that is missing.
	 */
	public PropVerificationError(PropCnr container, Atom child, Severity severity, String title, String message) {
		this(child.getAtomName(), severity, title, container, child, message);
	}

	public PropVerificationError(PropCnr container, String child, Severity severity, String title, String message) {
		this(container, Atom.get(child), severity, title, message);
	}

	private PropVerificationError(String id, Severity severity, String title, GProp<?> prop, Atom child, String message) {
		this.id = id;
		this.severity = Objects.requireNonNull(severity);
		this.title = title;
		this.prop = Objects.requireNonNull(prop);
		this.child = child;
		this.message = message;
	}

	@Override
	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getSeverity() {
		return severity.ordinal();
	}

	/** @return the property in error, or the container when {@link #getChild()} is set */
	public GProp<?> getProp() {
		return prop;
	}

	/** @return the name of the child the container's error is about, or null */
	public Atom getChild() {
		return child;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PropVerificationError e))
			return false;
		return Objects.equals(id, e.id) && severity == e.severity && Objects.equals(title, e.title) && Objects.equals(message, e.message)
				&& prop == e.prop && child == e.child;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, severity, message, child);
	}

	@Override
	public String toString() {
		return severity + " " + (title != null ? title + ": " : "") + message + " [" + prop.getFullPropName() + (child != null ? "/" + child : "") + "]";
	}
}
