package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * The owner of a {@link PropReference}: it is told when the referenced property is found, renamed, moved or lost.
 */
public interface IPropReference {
	/** The kind of a reference. */
	interface IRefType {
	}

	/** The kinds of references of the library. */
	enum RefType implements IRefType {
		/** A reference of a Java annotation to a designer property. */
		Annotation,
		/** A reference held by a property (a reference value). */
		Property
	}

	/** What happened to the referenced property. */
	enum ReferenceChangeEvent {
		/** The property was found. */
		FOUND,
		/** A property was found, but it is not of the class asked for or the owner refuses it. */
		FOUND_WRONG_CLASS,
		/** The property is not found (any more). */
		BROKEN,
		/** The property, or a container above it, was renamed: the reference has a new name. */
		RENAMED,
		/** The property, or a container above it, was moved: the reference has a new name. */
		MOVED,
		/** The reference was disposed. */
		DISPOSED
	}

	/** @return the kind of the reference */
	IRefType getReferenceType();

	/**
	 * A change of the referenced property.
	 *
	 * @param reference    the reference, already holding the new name and property
	 * @param type         what happened
	 * @param currentEvent the event of the tree that caused it, or null
	 */
	void onReferenceEvent(PropReference reference, ReferenceChangeEvent type, GEvent currentEvent);

	/** @return whether a property found by name is acceptable as the referenced one */
	boolean isReferenceValid(GProp<?> property);
}
