package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Creates properties and reads and writes property files.
 *
 * <p>A file is an XML document: each property is an element named by the tag of its class, with the attribute
 * {@code name} (its atom; the root element may have none) and {@code secret="true"} for secret values; a value
 * property holds its value as text (see {@link GProp#toElementString}), a container its children.</p>
 *
 * <p>Tags come from property definitions: {@code <properties><prop tag="StringProp"
 * class="com.galvedor.prop.StringProp" client="StringProp"/>...</properties>}, where {@code client} is the class
 * name on the client side. {@link #loadPropDefinitions()} reads the definitions of the library
 * ({@code com/galvedor/prop/properties.xml} on the class path), {@link #registerPlugIn} those of a plug-in, whose
 * tags take precedence. A class without tag is written under its full class name. In designer mode a class read
 * from a file may be replaced by a designer subclass given by the designer interface.</p>
 */
public class PropFactory {
	/** The attribute holding the name of a property. */
	public static final String NAME_ATTR = "name";
	static final String SECRET_ATTR = "secret";
	/** The mode of a factory for the designer. */
	public static final int DESIGNER = 2;
	private static final String CORE_DEFINITIONS = "com/galvedor/prop/properties.xml";

	/** Gives the designer subclass to create instead of a property class. */
	@FunctionalInterface
	public interface IDesignerInterface {
		/** @return the subclass to create for the class, or null for the class itself */
		Class<?> getDesignerClass(Class<?> propClass);
	}

	private record Definition(String tag, String className, String client, ClassLoader loader, boolean plugIn) {
	}

	private record PlugIn(String id, URL url, ClassLoader loader) implements IPluginDescriptor<Object> {
		@Override
		public String getID() {
			return id;
		}

		@Override
		public URL getPropertiesURL() {
			return url;
		}

		@Override
		public ClassLoader getClassLoader() {
			return loader;
		}
	}

	private static volatile IDesignerInterface designerInterface;
	private static final ThreadLocal<PropFactory> CURRENT = new ThreadLocal<>();
	private static final PropFactory PLAIN = new PropFactory(1, PropFactory.class.getClassLoader());

	static {
		try {
			PLAIN.loadPropDefinitions();
		} catch (IOException e) {
			ILog.SEVERE(PropFactory.class, "Library property definitions not loaded", e);
		}
	}

	private final int mode;
	private final ClassLoader loader;
	private final Map<String, Definition> byTag = new ConcurrentHashMap<>();
	private final Map<String, Definition> byClass = new ConcurrentHashMap<>();
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
	private final List<IPluginDescriptor<?>> plugIns = Collections.synchronizedList(new ArrayList<>());

	/**
	 * @param mode   {@link #DESIGNER} for the designer (designer subclasses are created), else 1
	 * @param loader the class loader of the property classes
	 */
	public PropFactory(int mode, ClassLoader loader) {
		this.mode = mode;
		this.loader = loader != null ? loader : PropFactory.class.getClassLoader();
	}

	/** Set the interface that gives designer subclasses of property classes (for factories in designer mode). */
	public static void setDesignerInterface(IDesignerInterface designer) {
		designerInterface = designer;
	}

	/** @return the factory reading or writing a file on this thread, else one with the library definitions */
	static PropFactory current() {
		PropFactory f = CURRENT.get();
		return f != null ? f : PLAIN;
	}

	// ---------------------------------------------------------------- definitions

	/**
	 * Load the property definitions of the library.
	 *
	 * @throws IOException when they cannot be read
	 */
	public void loadPropDefinitions() throws IOException {
		Enumeration<URL> urls = loader.getResources(CORE_DEFINITIONS);
		if (!urls.hasMoreElements())
			throw new IOException("Property definitions " + CORE_DEFINITIONS + " not found");
		while (urls.hasMoreElements())
			readDefinitions(urls.nextElement(), loader, false);
	}

	/**
	 * Register the property definitions of a plug-in.
	 *
	 * @param id         the plug-in id
	 * @param url        its definitions
	 * @param loader     the class loader of its classes, null for the factory's
	 * @param descriptor its descriptor, or null
	 * @throws IOException when the definitions cannot be read
	 */
	public void registerPlugIn(String id, URL url, ClassLoader loader, IPluginDescriptor<?> descriptor) throws IOException {
		if (url == null)
			throw new IOException("No property definitions for plug-in " + id);
		ClassLoader cl = loader != null ? loader : this.loader;
		readDefinitions(url, cl, true);
		plugIns.add(descriptor != null ? descriptor : new PlugIn(id, url, cl));
	}

	/** @return the plug-ins registered with this factory (the folder is not searched: they are loaded already) */
	public List<IPluginDescriptor<?>> getLoadedPlugins(String pathToPlugIns) {
		synchronized (plugIns) {
			return new ArrayList<>(plugIns);
		}
	}

	private void readDefinitions(URL url, ClassLoader cl, boolean plugIn) throws IOException {
		Document doc;
		try (InputStream in = url.openStream()) {
			doc = parse(in);
		} catch (SAXException e) {
			throw new IOException("Bad property definitions " + url + ": " + e.getMessage(), e);
		}
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element e) || !e.getTagName().equals("prop"))
				continue;
			String tag = e.getAttribute("tag"), cls = e.getAttribute("class"), client = e.getAttribute("client");
			if (tag.isEmpty() || cls.isEmpty())
				throw new IOException("Property definition without tag or class in " + url);
			Definition d = new Definition(tag, cls, client.isEmpty() ? tag : client, cl, plugIn);
			Definition old = byTag.get(tag);
			if (old == null || plugIn || !old.plugIn())
				byTag.put(tag, d);
			byClass.put(cls, d);
			classes.remove(tag);
		}
	}

	/**
	 * @param designer true to include the classes of plug-ins
	 * @return the client class names by Java class name
	 */
	public HashMap<String, String> createClientClassNameMap(boolean designer) {
		HashMap<String, String> m = new HashMap<>();
		for (Definition d : byClass.values())
			if (designer || !d.plugIn())
				m.put(d.className(), d.client());
		return m;
	}

	/**
	 * @param mode               the mode of the manager (1 server, 2 designer)
	 * @param clientClassNameMap client class names by Java class name, or null to send Java simple names
	 */
	public PropMgr createPropertyManager(int mode, HashMap<String, String> clientClassNameMap) {
		return new PropMgr(this, mode, clientClassNameMap);
	}

	/** @return the class of a tag (or of a full class name), or null */
	Class<?> getPropClass(String tag) {
		Class<?> c = classes.get(tag);
		if (c != null)
			return c;
		Definition d = byTag.get(tag);
		try {
			c = Class.forName(d != null ? d.className() : tag, false, d != null ? d.loader() : loader);
		} catch (ClassNotFoundException | LinkageError e) {
			ILog.FINE(PropFactory.class, "Property class not found", tag, e.getMessage());
			return null;
		}
		if (!GProp.class.isAssignableFrom(c))
			return null;
		classes.put(tag, c);
		return c;
	}

	/** @return the tag of a class: its definition's, else its full name */
	String getTag(Class<?> cls) {
		Definition d = byClass.get(cls.getName());
		return d != null ? d.tag() : cls.getName();
	}

	// ---------------------------------------------------------------- creation

	/**
	 * Create a property of a class (in designer mode the designer subclass) with its no-argument constructor.
	 *
	 * @throws PropException when it cannot be created
	 */
	public GProp<?> newProp(Class<?> cls, Atom atom) throws PropException {
		IDesignerInterface di = designerInterface;
		Class<?> c = mode == DESIGNER && di != null ? di.getDesignerClass(cls) : null;
		if (c == null || !cls.isAssignableFrom(c))
			c = cls;
		GProp<?> p;
		try {
			p = (GProp<?>) c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			throw new PropException(null, "Cannot create property " + atom + " of class " + c.getName(), e);
		}
		p.setPropAtom(atom);
		PropExtenderFactory.extend(p);
		return p;
	}

	void read(GProp<?> p, Element e) throws PropException {
		if ("true".equals(e.getAttribute(SECRET_ATTR)))
			p.setFlag(GProp.F_SECRET, true, 0);
		p.initializeProp(e);
	}

	Element write(Document doc, GProp<?> p) {
		Element e = doc.createElement(getTag(p.getClass()));
		if (p.getPropAtom() != null)
			e.setAttribute(NAME_ATTR, p.getPropName());
		if (p.isPropSecret())
			e.setAttribute(SECRET_ATTR, "true");
		if (!p.isPropSecret() || p instanceof PropCnr)
			p.initializeElement(e);
		return e;
	}

	// ---------------------------------------------------------------- files

	/**
	 * Read a file into a property tree.
	 *
	 * @param propMgr  the manager the tree is read for (may be null)
	 * @param name     the name of the file, for messages
	 * @param in       the XML document
	 * @param readOnly whether the tree is made read-only
	 * @return the root container, unchanged
	 * @throws PropException when the document is not a property tree
	 */
	public PropCnr loadPropTree(PropMgr propMgr, String name, InputStream in, boolean readOnly) throws PropException, IOException {
		Document doc;
		try {
			doc = parse(in);
		} catch (SAXException e) {
			throw new PropException(null, "Not an XML document: " + name + ": " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		PropFactory old = CURRENT.get();
		CURRENT.set(this);
		try {
			Class<?> c = getPropClass(root.getTagName());
			if (c == null || !PropCnr.class.isAssignableFrom(c))
				throw new PropException(null, "Unknown property container '" + root.getTagName() + "' in " + name);
			String atom = root.getAttribute(NAME_ATTR);
			PropCnr cnr = (PropCnr) newProp(c, atom.isEmpty() ? null : Atom.get(atom));
			read(cnr, root);
			if (readOnly)
				cnr.setPropReadOnly(true);
			cnr.setUnchanged();
			return cnr;
		} finally {
			CURRENT.set(old);
		}
	}

	/** @return the XML document of a property tree */
	public Document createDocument(PropCnr root) {
		PropFactory old = CURRENT.get();
		CURRENT.set(this);
		try {
			Document doc = builder().newDocument();
			doc.appendChild(write(doc, root));
			return doc;
		} finally {
			CURRENT.set(old);
		}
	}

	private static Document parse(InputStream in) throws SAXException, IOException {
		return builder().parse(in);
	}

	private static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
