/*
 * Holds a parsed source's type declarations as the value of a property. The value is a map from
 * class name to IzTypeDeclaration, and the map object itself is installed as the property value.
 * Mutators change the map under the object lock and fire a PropValueEvent afterwards, outside the
 * lock, carrying that same map as both old and new value. Declarations are saved as child "type"
 * elements of an XML element and read back from them. Transaction-based and native-value
 * conversions throw InternalError. clone gives the copy its own map of cloned declarations.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TypesContainer extends GProp<Object> {
	private static final Class<?>[] valueClasses = { Object.class };

	/**
	 * Keyed by each declaration's classFQN; adding a second declaration with the same name
	 * replaces the first.
	 */
	private HashMap<String, IzTypeDeclaration> typeDeclarations = new HashMap<String, IzTypeDeclaration>();
	private ParsedJavaSource javaSource;

	public TypesContainer() {
		setPropValueIncognito(typeDeclarations);
	}

	public TypesContainer(Atom atomParent) {
		super(atomParent);
		setPropValueIncognito(typeDeclarations);
	}

	void setJavaSource(ParsedJavaSource javaSource) {
		this.javaSource = javaSource;
	}

	synchronized IzTypeDeclaration getTypeDeclaration(String classFQN) {
		return typeDeclarations.get(classFQN);
	}
	
	synchronized boolean hasTypeDeclarations() {
		return !typeDeclarations.isEmpty();
	}
	
	synchronized IzTypeDeclaration[] getTypeDeclarations() {
		// Returns a snapshot array, so callers iterate without holding the lock and without seeing
		// later changes.
		return typeDeclarations.values().toArray(new IzTypeDeclaration[typeDeclarations.size()]);
	}

	void clearTypeDeclarations() {
		boolean isChanged = false;
		synchronized (this) {
			// An event is fired only if something was removed; clearing an already empty map is
			// silent.
			isChanged = !typeDeclarations.isEmpty();
			typeDeclarations.clear();
		}
		if (isChanged) {
			notifyValueChanged();
		}
	}

	void addTypeDeclaration(IzTypeDeclaration dcl) {
		synchronized (this) {
			typeDeclarations.put(dcl.classFQN, dcl);
		}
		// Fires on every add, including one that replaces an existing entry, and after the lock is
		// released.
		notifyValueChanged();
	}

	@Override
	protected void onPropDispose() {
		super.onPropDispose();
	}

	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	@Override
	public synchronized TypesContainer clone() throws CloneNotSupportedException {
		TypesContainer cl = (TypesContainer) super.clone();
		// super.clone copies the field reference, so without a fresh map the copy would share and
		// mutate this container's map. The copy's property value must also be pointed at the new
		// map.
		cl.typeDeclarations = new HashMap<String, IzTypeDeclaration>();
		cl.setPropValueIncognito(cl.typeDeclarations);
		for (IzTypeDeclaration dc : typeDeclarations.values()) {
			cl.typeDeclarations.put(dc.classFQN, dc.clone());
		}
		return cl;
	}
	
	
	private void notifyValueChanged() {
		// Old and new value are the same map instance, so listeners learn that the content
		// changed, not what changed.
		PropValueEvent event = new PropValueEvent(this, typeDeclarations, typeDeclarations);
		onEvent(event);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void validatePropType(Object value) throws PropTypeException {
		if (value instanceof Map<?,?>) {
			// Every entry must map a String to an IzTypeDeclaration; an empty map passes.
			for (Map.Entry<Object,Object> entry : ((Map<Object,Object>) value).entrySet()) {
				Object key = entry.getKey();
				Object val = entry.getValue();
				if (!(key instanceof String) || !(val instanceof IzTypeDeclaration)) {
					throw new PropTypeException(this, "Not a Map<String,IzTypeDeclaration>");
				}
			}
		} else {
			throw new PropTypeException(this, "Not a Map<?,?>");
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction transaction, Object value) {
		throw new InternalError("No transactions");
	}
	
	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction transaction) {
		throw new InternalError("No transactions");
	}
	
	@Override
	public void initializeProp(Element e) throws PropException {
		// Captured before clearing so that loading an element with no "type" children still
		// reports a change when declarations were present before.
		boolean isChanged = !typeDeclarations.isEmpty();
		clearTypeDeclarations();

		for (Node ch = e.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			// Only direct child elements named "type" are read; text nodes and other elements are
			// ignored.
			if (ch instanceof Element && ch.getNodeName().equals("type")) {
				IzTypeDeclaration td = new IzTypeDeclaration((Element)ch);
				// Entries are put directly, without the lock and without a per-entry event; one
				// event follows the loop.
				typeDeclarations.put(td.classFQN, td);
				isChanged = true;
			}
		}
		if (isChanged) {
			setChanged();
			notifyValueChanged();
		}
	}

	@Override
	protected void initializeElement(Element e) {
		Document document = e.getOwnerDocument();
		// Writes from a snapshot, one "type" element per declaration in map iteration order.
		for (IzTypeDeclaration dc : getTypeDeclarations()) {
			Element e2 = document.createElement("type");
			dc.writeToElement(document, e2);
			e.appendChild(e2);
		}
	}

	@Override
	protected Object getPropValue0(Object newValue, int funcId) throws Exception {
		throw new InternalError("No native value");
	}

	@Override
	protected Object toNativeValue0(Object res, int funcId) throws Exception {
		throw new InternalError("No native value");
	}
}
