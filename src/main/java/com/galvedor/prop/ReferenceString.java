package com.galvedor.prop;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of a reference property: the reference name of the referenced property
 * ({@link GProp#getReferencePropName()}, optionally prefixed by "root:" for another tree).
 */
public final class ReferenceString implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String reference;

	public ReferenceString(String reference) {
		this.reference = Objects.requireNonNull(reference, "reference");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReferenceString r && r.reference.equals(reference);
	}

	@Override
	public int hashCode() {
		return reference.hashCode();
	}

	/** @return the reference name */
	@Override
	public String toString() {
		return reference;
	}
}
