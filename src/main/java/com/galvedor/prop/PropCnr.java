package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.text.IKStringInfoProvider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A container of properties, each under a distinct name, in the order they were added. Adding, removing,
 * replacing, renaming, moving and reordering children fire one event each; the container's
 * {@link #onEventSelf(GEvent)} and listeners also hear the events of everything below it.
 *
 * <p>In a file the container is an element holding one element per child ({@link PropFactory}).</p>
 */
public class PropCnr extends GProp<Object> implements IPropCnr {
	private static final long serialVersionUID = 1L;
	public static final PropCnr[] EMPTY_CNRS = new PropCnr[0];
	private static final GProp<?>[] NO_PROPS = new GProp<?>[0];
	private static final Class<?>[] NO_CLASSES = new Class<?>[0];

	private ArrayList<GProp<?>> children = new ArrayList<>();
	private HashMap<Atom, GProp<?>> byAtom = new HashMap<>();
	private HashMap<Atom, PropError> childErrors;
	/** The manager of the client tree whose root this is, or null. */
	transient PropMgr propMgr;

	public PropCnr() {
	}

	public PropCnr(Atom atom) {
		super(atom);
	}

	// ---------------------------------------------------------------- lookup

	public synchronized int getPropCount() {
		return children.size();
	}

	/** @return the children in order (a copy) */
	@Override
	public synchronized GProp<?>[] getProps() {
		return children.isEmpty() ? NO_PROPS : children.toArray(NO_PROPS);
	}

	/** @return the children that are instances of the class, in order */
	@SuppressWarnings("unchecked")
	public <P> P[] getProps(Class<P> cls) {
		ArrayList<Object> l = new ArrayList<>();
		for (GProp<?> p : getProps())
			if (cls.isInstance(p))
				l.add(p);
		return l.toArray((P[]) Array.newInstance(cls, l.size()));
	}

	/** @return the properties at any depth below this container that are instances of the class, depth first */
	@SuppressWarnings("unchecked")
	public <P> P[] getAllProps(Class<P> cls) {
		ArrayList<Object> l = new ArrayList<>();
		collect(this, cls, l);
		return l.toArray((P[]) Array.newInstance(cls, l.size()));
	}

	private static void collect(PropCnr cnr, Class<?> cls, List<Object> l) {
		for (GProp<?> p : cnr.getProps()) {
			if (cls.isInstance(p))
				l.add(p);
			if (p instanceof PropCnr c)
				collect(c, cls, l);
		}
	}

	/** @return the names of the children in order */
	public synchronized Atom[] getPropIndexes() {
		Atom[] a = new Atom[children.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = children.get(i).getPropAtom();
		return a;
	}

	public synchronized GProp<?> getProp(Atom atom) {
		return byAtom.get(atom);
	}

	public GProp<?> getProp(String name) {
		Atom a = Atom.find(name);
		return a != null ? getProp(a) : null;
	}

	/** @return the child at the index, or null when out of range */
	public synchronized GProp<?> getProp(int index) {
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	/** @return the child of that name if it is an instance of the class, else null */
	public <P> P getProp(Atom atom, Class<P> cls) {
		GProp<?> p = getProp(atom);
		return cls.isInstance(p) ? cls.cast(p) : null;
	}

	public <P> P getProp(String name, Class<P> cls) {
		GProp<?> p = getProp(name);
		return cls.isInstance(p) ? cls.cast(p) : null;
	}

	public boolean containsProp(String name) {
		return getProp(name) != null;
	}

	/** @return the index of the child, -1 when it is not a child */
	public synchronized int getPropIndex(IGProp<?> prop) {
		return children.indexOf(prop);
	}

	/** @return true when the property lies (at any depth) below this container */
	public boolean isChild(IGProp<?> prop) {
		return prop instanceof GProp<?> p && p.isPropChildOf(this);
	}

	/**
	 * @param path names separated by '/', relative to this container; "" is the container itself
	 * @return the property, or null
	 */
	public GProp<?> getPropFromPath(String path) {
		GProp<?> p = this;
		if (path == null)
			return null;
		for (String name : path.split("/")) {
			if (name.isEmpty())
				continue;
			if (!(p instanceof PropCnr c) || (p = c.getProp(name)) == null)
				return null;
		}
		return p;
	}

	/**
	 * @return the root container of another tree by name, for references "name:path"; asked up to the root, which
	 *         answers null unless a subclass knows the name
	 */
	public PropCnr getRootFromName(GProp<?> requester, String name) {
		PropCnr p = getParent();
		return p != null ? p.getRootFromName(requester, name) : null;
	}

	/** @return whether the order of the children has a meaning (indexed container) */
	public boolean usesPropIndex() {
		return false;
	}

	/** @return the data for linking what this container holds (dragged items) into a container, null for none */
	public Object getLinkData(UIContainer target) {
		return null;
	}

	/** @return the classes of children that a user may add */
	public Class<?>[] getPossibleChildren() {
		return NO_CLASSES;
	}

	/** @return the name itself if free, else the name followed by the lowest free number from 1 */
	public synchronized Atom createUniqueAtom(String base) {
		Atom a = Atom.get(base);
		for (int i = 1; byAtom.containsKey(a); i++)
			a = Atom.get(base + i);
		return a;
	}

	/** @return a free name for a copy: the name without its trailing number, followed by the next free number */
	public synchronized Atom createCopyOfAtom(Atom atom) {
		String name = atom.getAtomName();
		int end = name.length();
		while (end > 0 && Character.isDigit(name.charAt(end - 1)))
			end--;
		String base = end > 0 ? name.substring(0, end) : name;
		int n = end < name.length() && name.length() - end < 9 ? Integer.parseInt(name.substring(end)) + 1 : 1;
		Atom a;
		while (byAtom.containsKey(a = Atom.get(base + n)))
			n++;
		return a;
	}

	// ---------------------------------------------------------------- changes

	/**
	 * Add a property at the end.
	 *
	 * @throws PropException when the property has no name, has a parent, is disposed, or its name is taken
	 */
	public void addProp(IGProp<?> prop) throws PropException {
		insertProp((GProp<?>) prop, -1);
	}

	/** Add a property at the end; a failure is an {@link IllegalArgumentException}. */
	public void addProp2(IGProp<?> prop) {
		try {
			addProp(prop);
		} catch (PropException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Insert a property.
	 *
	 * @param index the index, -1 or beyond the end to append
	 */
	public void insertProp(GProp<?> prop, int index) throws PropException {
		attach(prop, index, prop.getPropAtom());
		setChanged();
		onEvent(new PropCnrEvent(GEvent.ADDED, this, prop));
	}

	private void attach(GProp<?> prop, int index, Atom atom) throws PropException {
		if (atom == null)
			throw new PropException(this, "Property without name cannot be added");
		if (prop.isDisposed() || isDisposed())
			throw new PropException(this, "Disposed property cannot be added: " + atom);
		if (prop == this || (prop instanceof PropCnr c && isPropChildOf(c)))
			throw new PropException(this, "Property cannot be added below itself: " + atom);
		synchronized (this) {
			if (prop.parent != null)
				throw new PropException(this, "Property " + atom + " already has a parent");
			if (byAtom.containsKey(atom))
				throw new PropException(this, "Property name " + atom + " already exists");
			prop.setPropAtom(atom);
			children.add(index < 0 || index > children.size() ? children.size() : index, prop);
			byAtom.put(atom, prop);
			prop.parent = this;
		}
	}

	/** Add the property, or replace the child of the same name (which is disposed). */
	public void setProp2(IGProp<?> prop) {
		GProp<?> p = (GProp<?>) prop, old;
		synchronized (this) {
			old = byAtom.get(p.getPropAtom());
			if (old != null && old != p && p.parent == null && !p.isDisposed()) {
				children.set(children.indexOf(old), p);
				byAtom.put(p.getPropAtom(), p);
				p.parent = this;
			}
		}
		if (old == null)
			addProp2(prop);
		else if (old != p) {
			if (p.parent != this)
				throw new IllegalArgumentException("Property " + p.getPropAtom() + " cannot replace a child");
			setChanged();
			onEvent(new PropCnrEvent(GEvent.REPLACED, this, p));
			old.dispose();
			old.parent = null;
		}
	}

	/** @return the child of the property's name if there is one, else the property after adding it */
	public GProp<?> maybeAddProp(IGProp<?> prop) {
		GProp<?> p = getProp(prop.getPropAtom());
		if (p != null)
			return p;
		try {
			addProp(prop);
			return (GProp<?>) prop;
		} catch (PropException e) {
			if ((p = getProp(prop.getPropAtom())) != null)
				return p;
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Remove a child and dispose it.
	 *
	 * @throws PropException when it is not a child
	 */
	public void removeProp(GProp<?> prop) throws PropException {
		if (!detach(prop))
			throw new PropException(this, "Not a child: " + prop.getPropName());
		setChanged();
		onEvent(new PropCnrEvent(GEvent.REMOVED, this, prop));
		prop.dispose();
		prop.parent = null;
	}

	private boolean detach(GProp<?> prop) {
		synchronized (this) {
			if (prop.parent != this || !children.remove(prop))
				return false;
			byAtom.remove(prop.getPropAtom());
			return true;
		}
	}

	/** @return false when there is no child of that name */
	public boolean removeProp(Atom atom) throws PropException {
		GProp<?> p = getProp(atom);
		if (p == null)
			return false;
		removeProp(p);
		return true;
	}

	/** Remove the child of that name if there is one. */
	public void removeProp2(Atom atom) {
		GProp<?> p = getProp(atom);
		if (p != null && detach(p)) {
			setChanged();
			onEvent(new PropCnrEvent(GEvent.REMOVED, this, p));
			p.dispose();
			p.parent = null;
		}
	}

	@Override
	public void removeProp2(String name) {
		Atom a = Atom.find(name);
		if (a != null)
			removeProp2(a);
	}

	public void removeAllProps() throws PropException {
		for (GProp<?> p : getProps())
			removeProp2(p.getPropAtom());
	}

	synchronized void rename(GProp<?> prop, Atom atom) throws PropException {
		if (atom == null)
			throw new PropException(prop, "Empty name");
		if (byAtom.containsKey(atom))
			throw new PropException(this, "Property name " + atom + " already exists");
		byAtom.remove(prop.getPropAtom());
		prop.setPropAtom(atom);
		byAtom.put(atom, prop);
	}

	/**
	 * Move a property (from any container of the tree, or this one) into this container, under a new name and at
	 * an index. It is not disposed; one {@link PropMoveEvent} is fired.
	 */
	public void moveProp(GProp<?> prop, Atom newName, int index) throws PropException {
		PropCnr old = prop.getParent();
		Atom oldAtom = prop.getPropAtom();
		if (newName == null)
			newName = oldAtom;
		if (old == null)
			throw new PropException(prop, "Property to move has no parent");
		if (old != this && getProp(newName) != null)
			throw new PropException(this, "Property name " + newName + " already exists");
		if (prop instanceof PropCnr c && (c == this || isPropChildOf(c)))
			throw new PropException(this, "Property cannot be moved below itself");
		int oldIndex = old.getPropIndex(prop);
		if (!old.detach(prop))
			throw new PropException(prop, "Property to move not found in its parent");
		prop.parent = null;
		try {
			attach(prop, index, newName);
		} catch (PropException e) {
			old.attach(prop, oldIndex, oldAtom);
			throw e;
		}
		setChanged();
		old.setChanged();
		prop.onEvent(new PropMoveEvent(prop, old, oldAtom));
	}

	/**
	 * Put the children in a new order.
	 *
	 * @throws PropException when the order does not name each child once
	 */
	public void reorderProps(Atom[] order) throws PropException {
		synchronized (this) {
			if (order.length != children.size() || new HashSet<>(Arrays.asList(order)).size() != order.length)
				throw new PropException(this, "Order does not match the children: " + Arrays.toString(order));
			ArrayList<GProp<?>> l = new ArrayList<>(order.length);
			for (Atom a : order) {
				GProp<?> p = byAtom.get(a);
				if (p == null)
					throw new PropException(this, "No child " + a + " to reorder");
				l.add(p);
			}
			if (l.equals(children))
				return;
			children = l;
		}
		setChanged();
		onEvent(new GEvent(GEvent.REORDER, this));
	}

	// ---------------------------------------------------------------- values of children by name

	/** @return the text of a child: the value of a {@link StringProp}, else the text form of its value; null when absent */
	@Override
	public String getString(String name) {
		return string(getProp(name));
	}

	public String getString(String name, String defaultValue) {
		String s = getString(name);
		return s != null ? s : defaultValue;
	}

	public String getString(Atom atom) {
		return string(getProp(atom));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String string(GProp p) {
		return p == null || p instanceof PropCnr ? null : p.toElementString(p.getPropValue());
	}

	/** Set the text of a child {@link StringProp}, creating it (or replacing a child of another class); null removes it. */
	@Override
	public void setString(String name, String value) {
		Atom a = Atom.get(name);
		if (value == null)
			removeProp2(a);
		else if (getProp(a) instanceof StringProp p)
			set(p, value);
		else
			setProp2(new StringProp(a, value));
	}

	public int getInt(String name) {
		return getInt(Atom.find(name), 0);
	}

	public int getInt(String name, int defaultValue) {
		return getInt(Atom.find(name), defaultValue);
	}

	public int getInt(Atom atom) {
		return getInt(atom, 0);
	}

	/** @return the number value of a child (or its text parsed), else the default */
	public int getInt(Atom atom, int defaultValue) {
		GProp<?> p = atom != null ? getProp(atom) : null;
		Object v = p != null && !(p instanceof PropCnr) ? p.getPropValue() : null;
		if (v instanceof Number n)
			return n.intValue();
		try {
			return v != null ? Integer.parseInt(string(p).trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setInt(String name, int value) {
		setInt(Atom.get(name), value);
	}

	/** Set the value of a child {@link IntProp}, creating it (or replacing a child of another class). */
	public void setInt(Atom atom, int value) {
		if (getProp(atom) instanceof IntProp p)
			set(p, value);
		else
			try {
				setProp2(new IntProp(atom, value));
			} catch (PropValidateException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
	}

	public boolean getBool(String name) {
		return getBool(name, false);
	}

	/** @return the boolean value of a child (or its text "true"/"false"), else the default */
	public boolean getBool(String name, boolean defaultValue) {
		GProp<?> p = getProp(name);
		Object v = p != null && !(p instanceof PropCnr) ? p.getPropValue() : null;
		if (v instanceof Boolean b)
			return b;
		String s = v != null ? string(p) : null;
		return "true".equalsIgnoreCase(s) ? true : "false".equalsIgnoreCase(s) ? false : defaultValue;
	}

	/** Set the value of a child {@link BoolProp}, creating it (or replacing a child of another class). */
	public void setBool(String name, boolean value) {
		Atom a = Atom.get(name);
		if (getProp(a) instanceof BoolProp p)
			set(p, value);
		else
			setProp2(new BoolProp(a, value));
	}

	private static <V> void set(GProp<V> p, V value) {
		try {
			p.setPropValue(value);
		} catch (PropValidateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** @return the value of a child as an instance of the class ({@link GProp#getPropValue(Class)}), or null */
	public Object getPropValue(Atom atom, Class<?> cls) {
		GProp<?> p = getProp(atom);
		return p != null ? p.getPropValue(cls) : null;
	}

	public Object getPropValue(String name, Class<?> cls) {
		GProp<?> p = getProp(name);
		return p != null ? p.getPropValue(cls) : null;
	}

	// ---------------------------------------------------------------- errors

	/** @return the error the container holds for a child name (typically a missing child), or null */
	public synchronized IPropErrorItem getChildPropError(Atom atom) {
		PropError e = childErrors != null ? childErrors.get(atom) : null;
		return e != null ? e.getItems().get(0) : null;
	}

	/** Set (or with null remove) the error the container holds for a child name. */
	public void setChildPropError(Atom atom, IPropErrorItem item) {
		synchronized (this) {
			PropError old = childErrors != null ? childErrors.get(atom) : null;
			if (item == null ? old == null : old != null && old.getItems().contains(item))
				return;
			if (item == null)
				childErrors.remove(atom);
			else {
				if (childErrors == null)
					childErrors = new HashMap<>();
				childErrors.put(atom, new PropError(List.of(item)));
			}
		}
		onEvent(new PropAttrEvent(this, this, PropAttrEvent.ERROR));
	}

	@Override
	void removeVerificationErrors() {
		super.removeVerificationErrors();
		ArrayList<Atom> l = new ArrayList<>();
		synchronized (this) {
			if (childErrors != null)
				for (Map.Entry<Atom, PropError> e : childErrors.entrySet())
					if (e.getValue().getItems().get(0) instanceof PropVerificationError)
						l.add(e.getKey());
		}
		for (Atom a : l)
			setChildPropError(a, null);
	}

	@Override
	public int getPropTreeErrorSeverity(boolean includeChildErrors) {
		int s = super.getPropTreeErrorSeverity(includeChildErrors);
		if (includeChildErrors)
			synchronized (this) {
				if (childErrors != null)
					for (PropError e : childErrors.values())
						s = Math.max(s, e.getSeverity());
			}
		for (GProp<?> p : getProps())
			s = Math.max(s, p.getPropTreeErrorSeverity(includeChildErrors));
		return s;
	}

	/**
	 * Collect the error items of this container, the items it holds for its children, and those of the children
	 * (at any depth when recursive).
	 */
	public void getErroredPropItems(List<PropErrorItemOrigin> items, boolean recursive) {
		add(items, this);
		synchronized (this) {
			if (childErrors != null)
				childErrors.forEach((a, e) -> e.getItems().forEach(i -> items.add(new PropErrorItemOrigin(this, a, i))));
		}
		for (GProp<?> p : getProps())
			if (recursive && p instanceof PropCnr c)
				c.getErroredPropItems(items, true);
			else
				add(items, p);
	}

	private static void add(List<PropErrorItemOrigin> items, GProp<?> p) {
		PropError e = p.getPropError();
		if (e != null)
			for (IPropErrorItem i : e.getItems())
				items.add(new PropErrorItemOrigin(p, null, i));
	}

	/**
	 * Verify this tree ({@link PropVerification}).
	 *
	 * @return the texts of the errors found, or null when there are none
	 */
	public List<String> verifyTree(IKStringInfoProvider provider) {
		PropVerification v = new PropVerification(provider);
		v.verify(this);
		List<String> l = v.getErrors().stream().filter(e -> e.getSeverity() >= IPropErrorItem.ERROR).map(PropVerificationError::toString).toList();
		return l.isEmpty() ? null : l;
	}

	/**
	 * Resolve the references of this tree: every property gets {@link #onReferenceEvent} with a
	 * {@link ResolveReferencesEvent}, first all with post-resolving false, then all with true.
	 *
	 * @param reCheck whether resolved references are checked again
	 */
	public void resolveReferences(boolean reCheck) {
		for (boolean post : new boolean[] { false, true })
			resolve(this, new ResolveReferencesEvent(this, post, reCheck));
	}

	private static void resolve(GProp<?> p, ResolveReferencesEvent e) {
		if (p.isDisposed())
			return;
		p.onReferenceEvent(e);
		if (p instanceof PropCnr c)
			for (GProp<?> x : c.getProps())
				resolve(x, e);
	}

	// ---------------------------------------------------------------- files

	/**
	 * Read the children from the element of a file: a child element whose name and class match an existing child
	 * initializes it, any other is created by the {@link PropFactory} and added (replacing a child of that name).
	 * A container that is in a tree fires one {@link GEvent#RELOAD} afterwards.
	 */
	@Override
	public void initializeProp(Element element) throws PropException {
		PropFactory f = PropFactory.current();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element e) || !shouldCreateProps(e))
				continue;
			String name = e.getAttribute(PropFactory.NAME_ATTR);
			Class<?> cls = f.getPropClass(e.getTagName());
			if (cls == null || name.isEmpty()) {
				logPropNotFound("Property class '" + e.getTagName() + "' of '" + name + "' not found in " + getFullPropName());
				continue;
			}
			GProp<?> old = getProp(name);
			if (old != null && old.getClass() == cls) {
				f.read(old, e);
				continue;
			}
			GProp<?> p = f.newProp(cls, Atom.get(name));
			f.read(p, e);
			synchronized (this) {
				if (old != null) {
					children.set(children.indexOf(old), p);
					byAtom.put(p.getPropAtom(), p);
					p.parent = this;
				}
			}
			if (old != null)
				old.dispose();
			else
				attach(p, -1, p.getPropAtom());
		}
		if (getParent() != null)
			onEvent(new GEvent(GEvent.RELOAD, this));
	}

	/** @return whether a child element of a file is read */
	protected boolean shouldCreateProps(Element childElement) {
		return true;
	}

	/** Report a child of a file that cannot be read. */
	protected void logPropNotFound(String warning) {
		ILog.WARNING(PropCnr.class, warning);
	}

	/** Write the children into the element of a file. */
	@Override
	protected void initializeElement(Element element) {
		Document doc = element.getOwnerDocument();
		PropFactory f = PropFactory.current();
		for (GProp<?> p : getProps())
			element.appendChild(f.write(doc, p));
	}

	// ---------------------------------------------------------------- comparison and copies

	/** @return true when the trees are equal: same classes, names, order of indexed children and values */
	public boolean equalsTree(PropCnr other) {
		return equalsTree(other, -1) == null;
	}

	/**
	 * Compare with another tree.
	 *
	 * @param eventResultMask the kinds of difference that count, as bits {@code 1 << } {@link GEvent#VALUE},
	 *                        {@link GEvent#ADDED} (children added or removed), {@link GEvent#NAME}, {@link GEvent#REORDER}
	 * @return null when equal, else the first property found different (of this tree, or the other container)
	 */
	protected Object equalsTree(PropCnr b, int eventResultMask) {
		return equalsTree(b, null, eventResultMask);
	}

	/**
	 * Compare with another tree, leaving out the children that are instances of skipClass.
	 */
	protected Object equalsTree(PropCnr b, Class<? extends IGProp<?>> skipClass, int eventResultMask) {
		if (b == null || b.getClass() != getClass())
			return b;
		if ((eventResultMask & (1 << GEvent.NAME)) != 0 && !Objects.equals(getPropAtom(), b.getPropAtom()))
			return this;
		List<GProp<?>> la = kept(getProps(), skipClass), lb = kept(b.getProps(), skipClass);
		if ((eventResultMask & (1 << GEvent.ADDED)) != 0 && la.size() != lb.size())
			return la.size() > lb.size() ? la.get(lb.size()) : b;
		boolean order = usesPropIndex() && (eventResultMask & (1 << GEvent.REORDER)) != 0;
		for (int i = 0; i < la.size(); i++) {
			GProp<?> x = la.get(i), y = order ? (i < lb.size() ? lb.get(i) : null) : b.getProp(x.getPropAtom());
			if (y == null || (order && !x.getPropAtom().equals(y.getPropAtom()))) {
				if ((eventResultMask & (1 << GEvent.ADDED)) != 0)
					return x;
				continue;
			}
			if (x.getClass() != y.getClass())
				return x;
			if (x instanceof PropCnr cx) {
				Object r = skipClass == null ? cx.equalsTree((PropCnr) y, eventResultMask) : cx.equalsTree((PropCnr) y, skipClass, eventResultMask);
				if (r != null)
					return r;
			} else if ((eventResultMask & (1 << GEvent.VALUE)) != 0 && !valueEquals(x.getPropValue(), y.getPropValue()) && !sameText(x, y))
				return x;
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean sameText(GProp x, GProp y) {
		return Objects.equals(x.toElementString(x.getPropValue()), y.toElementString(y.getPropValue()));
	}

	private static List<GProp<?>> kept(GProp<?>[] props, Class<?> skip) {
		ArrayList<GProp<?>> l = new ArrayList<>(props.length);
		for (GProp<?> p : props)
			if (skip == null || !skip.isInstance(p))
				l.add(p);
		return l;
	}

	/** @return a deep copy: every child is cloned */
	@Override
	public PropCnr clone() throws CloneNotSupportedException {
		PropCnr c = (PropCnr) super.clone();
		GProp<?>[] props = getProps();
		c.children = new ArrayList<>(props.length);
		c.byAtom = new HashMap<>();
		c.propMgr = null;
		synchronized (this) {
			c.childErrors = childErrors != null ? new HashMap<>(childErrors) : null;
		}
		for (GProp<?> p : props) {
			GProp<?> x = p.clone();
			x.parent = c;
			c.children.add(x);
			c.byAtom.put(x.getPropAtom(), x);
		}
		return c;
	}

	@Override
	void disposeContent() {
		for (GProp<?> p : getProps())
			p.dispose();
	}

	@Override
	protected String paramString(boolean done) {
		return "name=" + getFullPropName() + ",children=" + getPropCount() + (isDisposed() ? ",disposed" : "");
	}
}
