package com.galvedor.prop;

import com.galvedor.event.PropValueEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A map of texts by key; in a file each entry is an element {@code <e k="key">value</e>}. The map returned by
 * {@link #getHashMap()} may be changed directly (without event); {@link #put} fires a value event.
 */
public class StringMapProp extends GProp<HashMap<String, String>> {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] CLASSES = { HashMap.class };

	public StringMapProp() {
		setPropValueIncognito(new HashMap<String, String>());
	}

	public StringMapProp(Atom atom) {
		super(atom);
		setPropValueIncognito(new HashMap<String, String>());
	}

	/** @return the map itself */
	public synchronized HashMap<String, String> getHashMap() {
		return getPropValue();
	}

	public synchronized String getValue(String key) {
		return getPropValue().get(key);
	}

	/**
	 * Set (or with null remove) an entry.
	 *
	 * @throws PropTypeException when the property is disposed
	 */
	public void put(String key, String value) throws PropTypeException {
		if (isDisposed())
			throw new PropTypeException(this, "Property is disposed");
		String old;
		synchronized (this) {
			old = value != null ? getPropValue().put(key, value) : getPropValue().remove(key);
		}
		if (value != null ? !value.equals(old) : old != null) {
			setChanged();
			onEvent(new PropValueEvent(this, old, value));
		}
	}

	/** Add the Java system properties (java.version, os.name ...) as entries. */
	public void addSystemProperties() throws PropException {
		for (String key : System.getProperties().stringPropertyNames())
			put(key, System.getProperty(key));
	}

	@Override
	public Class<?>[] getValueClasses() {
		return CLASSES;
	}

	@Override
	public String toElementString(HashMap<String, String> v) {
		return v != null ? new TreeMap<>(v).toString() : null;
	}

	@Override
	protected Object getPropValue0(Object foreign, int descr) {
		if (!(foreign instanceof Map<?, ?> m))
			return null;
		HashMap<String, String> h = new HashMap<>();
		m.forEach((k, v) -> h.put(String.valueOf(k), v != null ? String.valueOf(v) : null));
		return h;
	}

	@Override
	public void initializeProp(Element element) {
		HashMap<String, String> h = new HashMap<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && e.getTagName().equals("e"))
				h.put(e.getAttribute("k"), e.getTextContent());
		setPropValueIncognito(h);
	}

	@Override
	protected void initializeElement(Element element) {
		new TreeMap<>(getHashMap()).forEach((k, v) -> {
			Element e = element.getOwnerDocument().createElement("e");
			e.setAttribute("k", k);
			e.setTextContent(v);
			element.appendChild(e);
		});
	}

	@Override
	public synchronized StringMapProp clone() throws CloneNotSupportedException {
		StringMapProp c = (StringMapProp) super.clone();
		c.setPropValueIncognito(new HashMap<>(getHashMap()));
		return c;
	}
}
