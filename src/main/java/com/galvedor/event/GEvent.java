package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * An event of the property framework. It is fired on the property where the change happened (the source) and
 * bubbles up through the parents, each of which handles it in {@code onEventSelf} and passes it to its listeners.
 */
public class GEvent {
	/** An attribute (error, read-only, secret ...) of a property changed: {@link PropAttrEvent}. */
	public static final int ATTRIBUTE = 0;
	/** The value of a property changed: {@link PropValueEvent}. */
	public static final int VALUE = 1;
	/** A property was added to a container: {@link PropCnrEvent}. */
	public static final int ADDED = 2;
	/** A property was removed from a container: {@link PropCnrEvent}. */
	public static final int REMOVED = 3;
	/** A property was renamed: {@link PropNameEvent}. */
	public static final int NAME = 4;
	/** A property was disposed. */
	public static final int DISPOSE = 5;
	/** The children of a container were reordered. */
	public static final int REORDER = 6;
	/** A property was moved to another container or index: {@link PropMoveEvent}. */
	public static final int MOVE = 7;
	/** A referenced property was renamed, moved or removed. */
	public static final int REFERENCE = 9;
	/** A child of a container was replaced by another property of the same name: {@link PropCnrEvent}. */
	public static final int REPLACED = 10;
	/** The content of a container was reloaded. */
	public static final int RELOAD = 11;
	/** References are resolved: {@link ResolveReferencesEvent}. */
	public static final int RESOLVE_REFERENCES = 12;
	/** An event of a remote client: {@link RemoteEvent}. */
	public static final int REMOTE = 13;
	/** A project (module) was renamed: {@link ProjectNameEvent}. */
	public static final int PROJECT_NAME = 15;
	/** Java integration: a query for the parse result (cross reference). */
	public static final int JAVA_QUERY = 16;
	/** Java integration: a referenced Java class changed. */
	public static final int JAVA_CLASS = 20;
	/** Java integration: a referenced Java method was renamed. */
	public static final int JAVA_METHOD = 21;

	private final int eventID;
	private final GProp<?> source;
	private volatile boolean remoteInduced;

	public GEvent(int eventID, GProp<?> source) {
		this.eventID = eventID;
		this.source = source;
	}

	public int getEventID() {
		return eventID;
	}

	/** @return the property that fired the event */
	public GProp<?> getSource() {
		return source;
	}

	/** @return the property the change is about; the source unless a subclass says otherwise */
	public GProp<?> getEventTarget() {
		return source;
	}

	/** @return true when the event was caused by a change coming from a remote client */
	public boolean isRemoteInduced() {
		return remoteInduced;
	}

	public void setRemoteInduced(boolean remoteInduced) {
		this.remoteInduced = remoteInduced;
	}

	/** @return true when the event changes content, so that the tree must be verified again */
	public boolean isVerifyEvent() {
		switch (eventID) {
		case VALUE: case ADDED: case REMOVED: case NAME: case REORDER: case MOVE: case REPLACED: case RELOAD:
			return true;
		default:
			return false;
		}
	}

	/** @return true when the event changes content, so that caches computed from it are stale */
	public boolean isClearCacheEvent() {
		return isVerifyEvent() || eventID == DISPOSE;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + eventID + ",source=" + source + "]";
	}
}
