package com.galvedor.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.IPropReference.ReferenceChangeEvent;

import java.util.Objects;

/**
 * A live reference to a property by its reference name ({@link GProp#getReferencePropName()}, optionally prefixed
 * by "root:" for another tree). Once resolved it listens to the tree of the property: when the property or a
 * container above it is renamed or moved the reference takes the new name, when it is removed the reference is
 * broken, and a broken reference is resolved again when a property of its name appears. Each change is told to
 * the owner ({@link IPropReference#onReferenceEvent}).
 */
public class PropReference implements EventListener {
	/** Results of {@link #resolve}. */
	public static final int UNRESOLVED = 0, RESOLVED = 1, WRONG_CLASS = 2;

	private final Class<?> propClass;
	private final IPropReference owner;
	private volatile String name;
	private volatile GProp<?> property;
	private volatile int state = UNRESOLVED;
	private GProp<?> from;
	private PropCnr root;
	private volatile boolean disposed;

	/**
	 * @param name      the reference name
	 * @param propClass the class the referenced property must have, null for any
	 * @param owner     the owner told of changes
	 */
	public PropReference(String name, Class<?> propClass, IPropReference owner) {
		this.name = name;
		this.propClass = propClass;
		this.owner = Objects.requireNonNull(owner, "owner");
	}

	/** @return the reference name */
	public String getName() {
		return name;
	}

	/** @return the referenced property, or null when not resolved */
	public GProp<?> getProperty() {
		return property;
	}

	/** @return the owner of the reference */
	public IPropReference getOwner() {
		return owner;
	}

	/** Give the reference another name and resolve it again from where it was last resolved. */
	public void setName(String newName) {
		GProp<?> f;
		synchronized (this) {
			if (Objects.equals(newName, name))
				return;
			name = newName;
			f = from;
		}
		if (f != null)
			resolve(f, true, null);
	}

	/**
	 * Resolve the reference in the tree of a property ({@link GProp#getPropFromReference}).
	 *
	 * @param from         the property the name is resolved from
	 * @param force        false to keep a resolved property that is still in its tree
	 * @param currentEvent the event causing the resolution, or null
	 * @return {@link #RESOLVED}, {@link #WRONG_CLASS} or {@link #UNRESOLVED}
	 */
	public int resolve(GProp<?> from, boolean force, GEvent currentEvent) {
		if (disposed || from == null)
			return UNRESOLVED;
		synchronized (this) {
			this.from = from;
			if (!force && state == RESOLVED && isAttached(property))
				return RESOLVED;
		}
		String n = name;
		GProp<?> p = n == null || n.isEmpty() ? null : from.getPropFromReference(n);
		int s = p == null ? UNRESOLVED : (propClass == null || propClass.isInstance(p)) && owner.isReferenceValid(p) ? RESOLVED : WRONG_CLASS;
		GProp<?> old;
		int oldState;
		synchronized (this) {
			if (disposed)
				return UNRESOLVED;
			old = property;
			oldState = state;
			property = s == RESOLVED ? p : null;
			state = s;
			listen(p != null ? p.getRootParent() : rootOfName(from, n));
		}
		if (s != oldState || (s == RESOLVED && old != p))
			owner.onReferenceEvent(this, s == RESOLVED ? ReferenceChangeEvent.FOUND : s == WRONG_CLASS
					? ReferenceChangeEvent.FOUND_WRONG_CLASS : ReferenceChangeEvent.BROKEN, currentEvent);
		return s;
	}

	private static PropCnr rootOfName(GProp<?> from, String n) {
		PropCnr r = from.getRootParent();
		int colon = n != null ? n.indexOf(':') : -1;
		return r != null && colon >= 0 ? r.getRootFromName(from, n.substring(0, colon)) : r;
	}

	private void listen(PropCnr newRoot) {
		if (newRoot == root)
			return;
		if (root != null)
			root.removePropListener(this);
		root = newRoot;
		if (newRoot != null)
			newRoot.addPropListener(this);
	}

	/** @return whether the property is alive and each container from it up to the root still holds it */
	private boolean isAttached(GProp<?> p) {
		if (p == null || p.isDisposed())
			return false;
		for (; p.getParent() != null; p = p.getParent())
			if (p.getParent().getProp(p.getPropAtom()) != p || p.getParent().isDisposed())
				return false;
		return p == root;
	}

	/** @return the name of the property in its new place, keeping the "root:" prefix and leading '/' of the name */
	private String nameOf(GProp<?> p) {
		String n = name != null ? name : "";
		int colon = n.indexOf(':');
		String path = colon >= 0 ? n.substring(colon + 1) : n;
		return (colon >= 0 ? n.substring(0, colon + 1) : "") + (path.startsWith("/") ? "/" : "") + p.getReferencePropName();
	}

	@Override
	public void onEvent(GEvent event) {
		if (disposed)
			return;
		GProp<?> p = property, src = event.getSource();
		switch (event.getEventID()) {
		case GEvent.NAME:
		case GEvent.MOVE:
			if (p != null && (src == p || (src instanceof PropCnr c && p.isPropChildOf(c)))) {
				String n = nameOf(p);
				synchronized (this) {
					if (n.equals(name))
						return;
					name = n;
				}
				owner.onReferenceEvent(this, event.getEventID() == GEvent.NAME ? ReferenceChangeEvent.RENAMED : ReferenceChangeEvent.MOVED, event);
			} else if (p == null)
				retry(event);
			break;
		case GEvent.REMOVED:
		case GEvent.REPLACED:
		case GEvent.RELOAD:
			if (p != null && !isAttached(p))
				lose(event);
			if (property == null)
				retry(event);
			break;
		case GEvent.ADDED:
			if (p == null)
				retry(event);
			break;
		case GEvent.DISPOSE:
			if (src == root) {
				synchronized (this) {
					listen(null);
				}
				if (p != null)
					lose(event);
			}
			break;
		default:
			break;
		}
	}

	private void lose(GEvent event) {
		synchronized (this) {
			if (property == null)
				return;
			property = null;
			state = UNRESOLVED;
		}
		owner.onReferenceEvent(this, ReferenceChangeEvent.BROKEN, event);
	}

	private void retry(GEvent event) {
		GProp<?> f = from;
		if (f != null && !f.isDisposed())
			resolve(f, false, event);
	}

	/** Stop listening; the owner is told {@link ReferenceChangeEvent#DISPOSED}. */
	public void dispose() {
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
			listen(null);
			property = null;
			from = null;
			state = UNRESOLVED;
		}
		owner.onReferenceEvent(this, ReferenceChangeEvent.DISPOSED, null);
	}

	@Override
	public String toString() {
		return "PropReference[" + name + (property != null ? ",resolved" : "") + (disposed ? ",disposed" : "") + "]";
	}
}
