package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A property: a value with a name (atom) in a tree of containers ({@link PropCnr}). A change of the value, the name
 * or an attribute fires one event, which the property handles in {@link #onEventSelf(GEvent)}, passes to its
 * listeners and then to its parent, up to the root.
 *
 * <p>In a file the property is an element whose text is the value ({@link #toElementString}); towards a client it
 * is written to transactions ({@link #appendPropValue}).</p>
 *
 * @param <T> the class of the value
 */
public abstract class GProp<T> implements IGProp<T>, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	static final int F_DISPOSED = 1, F_READONLY = 2, F_PRIVATE = 4, F_FOR_EDITOR = 8, F_SECRET = 16, F_USER_VALIDATED = 32, F_CHANGED = 64;
	private static final Class<?>[] OBJECT_CLASSES = { Object.class };

	private volatile Atom atom;
	volatile PropCnr parent;
	private volatile Object value;
	private volatile int flags;
	private volatile PropError error;
	private transient volatile CopyOnWriteArrayList<EventListener> listeners;

	public GProp() {
		this(null);
	}

	public GProp(Atom atom) {
		this.atom = atom;
		if (isPropPrivateAtCreation())
			flags |= F_PRIVATE;
		if (isPropForEditorAtCreation())
			flags |= F_FOR_EDITOR;
	}

	/** @return true when new instances are private: they stay on the server and are not sent to clients */
	protected boolean isPropPrivateAtCreation() {
		return false;
	}

	/** @return true when new instances hold editor state rather than content */
	protected boolean isPropForEditorAtCreation() {
		return false;
	}

	// ---------------------------------------------------------------- name and place in the tree

	@Override
	public Atom getPropAtom() {
		return atom;
	}

	@Override
	public String getPropName() {
		Atom a = atom;
		return a != null ? a.getAtomName() : null;
	}

	void setPropAtom(Atom atom) {
		this.atom = atom;
	}

	@Override
	public PropCnr getParent() {
		return parent;
	}

	/** @return the nearest ancestor that is an instance of the class, or null */
	public <P> P getParent(Class<P> cls) {
		for (PropCnr p = parent; p != null; p = p.parent)
			if (cls.isInstance(p))
				return cls.cast(p);
		return null;
	}

	/** @return the top container of the tree (this when it is a container without parent), or null */
	public PropCnr getRootParent() {
		PropCnr p = parent;
		if (p == null)
			return this instanceof PropCnr c ? c : null;
		return p.getRootParent();
	}

	/** @return true when the property has no parent */
	public boolean isPropRoot() {
		return parent == null;
	}

	/** @return the index of this property in its parent, -1 without parent */
	public int getPropIndex() {
		PropCnr p = parent;
		return p != null ? p.getPropIndex(this) : -1;
	}

	/** @return true when this property lies (at any depth) below the container */
	public boolean isPropChildOf(PropCnr cnr) {
		for (PropCnr p = parent; p != null; p = p.parent)
			if (p == cnr)
				return true;
		return false;
	}

	/** @return the path from the root, names separated by '/', "" for the root */
	public String getFullPropName() {
		return path(null, false);
	}

	/**
	 * @return the name by which references find this property: the path from the root, where a data container
	 *         is named by its file
	 */
	public String getReferencePropName() {
		return path(null, true);
	}

	/** @return the path relative to an ancestor ("" for the ancestor itself), or null when not below it */
	public String getRelativePropName(PropCnr ancestor) {
		if (ancestor == this)
			return "";
		return isPropChildOf(ancestor) ? path(ancestor, false) : null;
	}

	private String path(PropCnr top, boolean reference) {
		ArrayList<String> names = new ArrayList<>();
		for (GProp<?> p = this; p.parent != null && p != top; p = p.parent)
			if (!reference || p.atom != Atom.DATA_CONTAINER)
				names.add(p.getPropName());
		StringBuilder b = new StringBuilder();
		for (int i = names.size(); --i >= 0;)
			b.append(names.get(i)).append(i > 0 ? "/" : "");
		return b.toString();
	}

	/**
	 * Find the property of a reference name ({@link #getReferencePropName()}) in the tree of this property, or in the
	 * tree of another root for "name:path". A file is resolved to its data container, and a name below a file is
	 * looked for in the file's data container too.
	 *
	 * @return the property, or null
	 */
	public GProp<?> getPropFromReference(String reference) {
		PropCnr root = getRootParent();
		if (root == null || reference == null)
			return null;
		if (root != this)
			return root.getPropFromReference(reference);
		int colon = reference.indexOf(':');
		if (colon >= 0) {
			root = root.getRootFromName(this, reference.substring(0, colon));
			reference = reference.substring(colon + 1);
			if (root == null)
				return null;
		}
		GProp<?> p = root;
		for (String name : reference.split("/")) {
			if (name.isEmpty())
				continue;
			if (!(p instanceof PropCnr c))
				return null;
			GProp<?> child = c.getProp(name);
			// A reference name leaves out the data containers of files: look in there too
			if (child == null && c.getProp(Atom.DATA_CONTAINER) instanceof PropCnr data)
				child = data.getProp(name);
			if ((p = child) == null)
				return null;
		}
		GProp<?> data = p instanceof PropCnr c ? c.getProp(Atom.DATA_CONTAINER) : null;
		return data != null ? data : p;
	}

	/**
	 * Rename the property.
	 *
	 * @throws PropException when the parent has another child of that name
	 */
	public void renameProp(Atom newName) throws PropException {
		Atom old = atom;
		if (Objects.equals(old, newName))
			return;
		PropCnr p = parent;
		if (p != null)
			p.rename(this, newName);
		else
			atom = newName;
		setChanged();
		onEvent(new PropNameEvent(this, old));
	}

	/** Rename the property; a clash of names is an {@link IllegalStateException}. */
	public void renameProp2(Atom newName) {
		try {
			renameProp(newName);
		} catch (PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** @return true for a container that stands for a file */
	public boolean isPropFile() {
		return false;
	}

	/** @return true for a container that stands for a folder */
	public boolean isPropFolder() {
		return false;
	}

	// ---------------------------------------------------------------- value

	@Override
	@SuppressWarnings("unchecked")
	public T getPropValue() {
		return (T) value;
	}

	/**
	 * @return the value if it is an instance of the class, else the native value ({@link #toNativeValue0}) if that
	 *         is, else null
	 */
	public <V> V getPropValue(Class<V> cls) {
		Object v = value;
		if (v == null || cls.isInstance(v))
			return cls.cast(v);
		try {
			Object n = toNativeValue0(v, 0);
			return cls.isInstance(n) ? cls.cast(n) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set the value. A value that is not of one of the {@link #getValueClasses()} is converted by
	 * {@link #getPropValue0}. A change fires one {@link PropValueEvent}.
	 *
	 * @return true when the value changed
	 * @throws PropValidateException when the value is not valid for this property
	 */
	public boolean setPropValue(T newValue) throws PropValidateException {
		if (isDisposed())
			throw new PropValidateException(this, "Property is disposed");
		Object v = toValueClass(newValue);
		validatePropType(v);
		Object old;
		int r;
		synchronized (this) {
			old = value;
			try {
				r = modifyPropValue(old, v, getPropMgr());
			} catch (PropValidateException e) {
				throw e;
			} catch (PropException e) {
				throw new PropValidateException(this, e.getMessage(), e);
			}
		}
		if (r == 0)
			return false;
		setChanged();
		onEvent(new PropValueEvent(this, old, value));
		return true;
	}

	private Object toValueClass(Object v) throws PropValidateException {
		if (v == null || isValueClass(v))
			return v;
		try {
			Object c = getPropValue0(v, 0);
			return c != null ? c : v;
		} catch (Exception e) {
			throw new PropValidateException(this, "Cannot convert " + v.getClass().getSimpleName() + " '" + v + "'", e);
		}
	}

	private boolean isValueClass(Object v) {
		for (Class<?> c : getValueClasses())
			if (c.isInstance(v))
				return true;
		return false;
	}

	/** Set the first value of a new property, checked but without change mark or event. */
	protected final void initPropValue(Object v) throws PropValidateException {
		validatePropType(v);
		value = v;
	}

	/** Set the value without check, change mark or event (for initialization). */
	public void setPropValueIncognito(Object newValue) {
		value = newValue;
	}

	/**
	 * Apply a new value.
	 *
	 * @return 0 when nothing changed, 1 when the value was replaced, 2 when it was changed in place
	 */
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) throws PropException {
		if (valueEquals(oldValue, newValue))
			return 0;
		value = newValue;
		return 1;
	}

	/** @return the classes a value may have */
	public Class<?>[] getValueClasses() {
		return OBJECT_CLASSES;
	}

	/**
	 * Check the class of a value (null is accepted).
	 *
	 * @throws PropTypeException when the value is not of one of the {@link #getValueClasses()}
	 */
	public void validatePropType(Object newValue) throws PropTypeException {
		if (newValue != null && !isValueClass(newValue))
			throw new PropTypeException(this, "Value of class " + newValue.getClass().getName() + " not accepted");
	}

	/**
	 * Convert a value of another class (for instance a String or Number) to the value class of this property.
	 *
	 * @param descr the index of the value class wanted
	 * @return the value, or null when it cannot be converted
	 */
	protected Object getPropValue0(Object foreign, int descr) throws Exception {
		return null;
	}

	/**
	 * Convert a value of this property to a plain Java value (String, Number, Boolean ...).
	 *
	 * @param descr the index of the value class of the value
	 */
	protected Object toNativeValue0(Object value, int descr) throws Exception {
		return value;
	}

	/** @return the text form of a value, as written in a file; null for null */
	public String toElementString(T v) {
		return v != null ? v.toString() : null;
	}

	/**
	 * @return the value of a text form
	 * @throws PropValidateException when the text is not a value of this property
	 */
	@SuppressWarnings("unchecked")
	public T fromElementString(String s) throws PropValidateException {
		return (T) s;
	}

	static boolean valueEquals(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	/** Read the value from the element of a file (its text), without event. */
	public void initializeProp(Element element) throws PropException {
		setPropValueIncognito(fromElementString(element.getTextContent()));
	}

	/** Write the value into the element of a file. */
	@SuppressWarnings("unchecked")
	protected void initializeElement(Element element) {
		String s = toElementString((T) value);
		if (s != null)
			element.setTextContent(s);
	}

	/** Write a value to a transaction for a client. */
	@SuppressWarnings("unchecked")
	protected void appendPropValue(PropMgr propMgr, SendTransaction tr, Object v) {
		String s = toElementString((T) v);
		tr.appendString(s != null ? s : "");
	}

	/**
	 * Read the value from a transaction of a client.
	 *
	 * @return true when the value changed
	 */
	public boolean initializeValue(PropMgr propMgr, ReadTransaction tr) {
		String s = tr.readString();
		try {
			return setPropValue(fromElementString(s));
		} catch (PropValidateException e) {
			ILog.WARNING(GProp.class, "Invalid client value", s, e.getMessage());
			return false;
		}
	}

	/** @return the property manager of the client tree this property is in, or null */
	public PropMgr getPropMgr() {
		PropCnr r = getRootParent();
		return r != null ? r.propMgr : null;
	}

	// ---------------------------------------------------------------- flags and state

	boolean hasFlag(int f) {
		return (flags & f) != 0;
	}

	void setFlag(int f, boolean on, int attribute) {
		synchronized (this) {
			if (hasFlag(f) == on)
				return;
			flags = on ? flags | f : flags & ~f;
		}
		if (attribute != 0)
			onEvent(new PropAttrEvent(this, this, attribute));
	}

	public boolean isDisposed() {
		return hasFlag(F_DISPOSED);
	}

	/** @return true when the property (or one of its parents) may not be changed by a user */
	public boolean isPropReadOnly() {
		PropCnr p = parent;
		return hasFlag(F_READONLY) || (p != null && p.isPropReadOnly());
	}

	public void setPropReadOnly(boolean readOnly) {
		setFlag(F_READONLY, readOnly, PropAttrEvent.READ_ONLY);
	}

	/** @return true when the property stays on the server and is not sent to clients */
	public boolean isPropPrivate() {
		return hasFlag(F_PRIVATE);
	}

	/** @return true when the property holds editor state rather than content */
	public boolean isPropForEditor() {
		return hasFlag(F_FOR_EDITOR);
	}

	public void setPropForEditor(boolean forEditor) {
		setFlag(F_FOR_EDITOR, forEditor, PropAttrEvent.FOR_EDITOR);
	}

	/** @return true when the value is a secret, kept out of files and clients */
	public boolean isPropSecret() {
		return hasFlag(F_SECRET);
	}

	public void setPropSecret(boolean secret) {
		setFlag(F_SECRET, secret, PropAttrEvent.SECRET);
	}

	/** @return true when a user confirmed the value */
	public boolean isUserValidated() {
		return hasFlag(F_USER_VALIDATED);
	}

	public void setUserValidated(boolean validated) {
		setFlag(F_USER_VALIDATED, validated, PropAttrEvent.USER_VALIDATED);
	}

	/** Mark the tree of this property as changed (unsaved). */
	public void setChanged() {
		GProp<?> p = this;
		while (p.parent != null)
			p = p.parent;
		synchronized (p) {
			p.flags |= F_CHANGED;
		}
	}

	/** @return true when the tree of this property changed since {@link #setUnchanged()} */
	public boolean isChanged() {
		GProp<?> p = this;
		while (p.parent != null)
			p = p.parent;
		return p.hasFlag(F_CHANGED);
	}

	/** Mark the tree of this property as saved. */
	public void setUnchanged() {
		GProp<?> p = this;
		while (p.parent != null)
			p = p.parent;
		synchronized (p) {
			p.flags &= ~F_CHANGED;
		}
	}

	/** @return true while this property and all its parents are alive, so that references from it are valid */
	public boolean isPropReferenceTreeValid() {
		for (GProp<?> p = this; p != null; p = p.parent)
			if (p.isDisposed())
				return false;
		return true;
	}

	/**
	 * Dispose the property: it fires {@link GEvent#DISPOSE} to itself and its listeners, is marked disposed, and
	 * {@link #onPropDispose()} is called. A disposed property can no longer be changed.
	 */
	public void dispose() {
		synchronized (this) {
			if (isDisposed())
				return;
		}
		GEvent e = new GEvent(GEvent.DISPOSE, this);
		onEventSelf(e);
		notifyListeners(e);
		synchronized (this) {
			flags |= F_DISPOSED;
		}
		disposeContent();
		onPropDispose();
		listeners = null;
	}

	void disposeContent() {
	}

	/** Release what the property holds; called once by {@link #dispose()}. */
	protected void onPropDispose() {
	}

	/**
	 * Verify the property, adding what is wrong to the verification.
	 *
	 * @return false to skip the verification of the children
	 */
	public boolean verify(PropVerification verification) {
		return !isDisposed();
	}

	// ---------------------------------------------------------------- errors

	/** @return the errors of this property, or null */
	public PropError getPropError() {
		return error;
	}

	/** Replace all errors of this property (null removes them). */
	public void setPropError(PropError newError) {
		PropError old;
		synchronized (this) {
			old = error;
			error = newError != null && !newError.getItems().isEmpty() ? newError : null;
		}
		if (!Objects.equals(old, error))
			onEvent(new PropAttrEvent(this, this, PropAttrEvent.ERROR));
	}

	/** @return the error item of that identifier (null for a null identifier), or null */
	public IPropErrorItem getPropError(String id) {
		PropError e = error;
		return e != null ? e.get(id) : null;
	}

	public boolean hasPropError() {
		return error != null;
	}

	/** Add an error item, replacing the one of the same identifier. */
	public void addPropError(IPropErrorItem item) {
		PropError e = error;
		setPropError(e != null ? e.with(item.getID(), item) : new PropError(java.util.List.of(item)));
	}

	public void removePropError(String id) {
		PropError e = error;
		if (e != null && e.get(id) != null)
			setPropError(e.with(id, null));
	}

	void removeVerificationErrors() {
		PropError e = error;
		if (e != null && e.getItems().stream().anyMatch(i -> i instanceof PropVerificationError))
			setPropError(new PropError(e.getItems().stream().filter(i -> !(i instanceof PropVerificationError)).toList()));
	}

	/**
	 * @param includeChildErrors whether containers count the errors they hold for their (missing) children
	 * @return the highest severity of the errors in the tree of this property, 0 when none
	 */
	public int getPropTreeErrorSeverity(boolean includeChildErrors) {
		PropError e = error;
		return e != null ? e.getSeverity() : 0;
	}

	/** @return true when the tree of this property has an error or warning */
	public boolean hasPropTreeError(boolean includeChildErrors) {
		return getPropTreeErrorSeverity(includeChildErrors) > 0;
	}

	// ---------------------------------------------------------------- events

	public void addPropListener(EventListener listener) {
		CopyOnWriteArrayList<EventListener> l;
		synchronized (this) {
			l = listeners;
			if (l == null)
				listeners = l = new CopyOnWriteArrayList<>();
		}
		l.addIfAbsent(listener);
	}

	public void removePropListener(EventListener listener) {
		CopyOnWriteArrayList<EventListener> l = listeners;
		if (l != null)
			l.remove(listener);
	}

	/**
	 * Deliver an event: to {@link #onEventSelf(GEvent)}, to the listeners, then to the parent.
	 */
	public void onEvent(GEvent event) {
		if (PropMgr.isRemoteUpdate())
			event.setRemoteInduced(true);
		for (GProp<?> p = this; p != null; p = p.parent) {
			if (p.isDisposed())
				break;
			p.onEventSelf(event);
			p.notifyListeners(event);
		}
	}

	private void notifyListeners(GEvent event) {
		CopyOnWriteArrayList<EventListener> l = listeners;
		if (l != null)
			for (EventListener x : l) {
				try {
					x.onEvent(event);
				} catch (RuntimeException e) {
					ILog.SEVERE(GProp.class, "Event listener failed", event, e);
				}
			}
	}

	/** Handle an event of this property or of a property below it. */
	public void onEventSelf(GEvent event) {
	}

	/** Resolve the references this property holds; see {@link PropCnr#resolveReferences(boolean)}. */
	protected void onReferenceEvent(ResolveReferencesEvent event) {
	}

	/** Handle an event of a remote client; unhandled events go to the parent. */
	public void onRemoteEvent(RemoteEvent event) {
		PropCnr p = parent;
		if (p != null)
			p.onRemoteEvent(event);
		else
			ILog.FINE(GProp.class, "Unhandled remote event", event);
	}

	// ---------------------------------------------------------------- copies and text

	/**
	 * @return a copy without parent, listeners and change mark; the value is shared (values are immutable unless a
	 *         subclass copies them)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public GProp<T> clone() throws CloneNotSupportedException {
		GProp<T> c = (GProp<T>) super.clone();
		c.parent = null;
		c.listeners = null;
		c.flags &= ~(F_DISPOSED | F_CHANGED | F_READONLY);
		return c;
	}

	/** @return the parameters shown by {@link #toString()} */
	@SuppressWarnings("unchecked")
	protected String paramString(boolean done) {
		String v = isPropSecret() ? "***" : toElementString((T) value);
		return "name=" + getFullPropName() + (v != null ? ",value=" + v : "") + (isDisposed() ? ",disposed" : "");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + paramString(false) + "]";
	}
}
