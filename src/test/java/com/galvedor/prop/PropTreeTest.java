/*
 * Checks the property tree model: saving a tree to XML and loading it back, which events each kind
 * of change fires, path and reference names across rename and move, and how the factory picks
 * classes. Round trips go through the factory's createDocument and loadPropTree, with the platform
 * XML transformer writing the bytes between them, so both writer and reader are exercised. The
 * designer test changes static factory state, the designer interface and the extender registry,
 * and resets the interface in a finally block.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.text.KString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class PropTreeTest {
	/**
	 * The designer test shows that a factory made with 2, as here, applies the designer class
	 * substitution, while one made with 1 does not.
	 */
	static PropFactory factory() throws Exception {
		PropFactory f = new PropFactory(2, PropTreeTest.class.getClassLoader());
		f.loadPropDefinitions();
		return f;
	}

	/**
	 * Serialises the tree through the factory's DOM document into bytes and loads those bytes
	 * back, so the result shares no objects with the input.
	 */
	static PropCnr roundTrip(PropFactory f, PropCnr root) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(f.createDocument(root)), new StreamResult(out));
		return f.loadPropTree(null, "test", new ByteArrayInputStream(out.toByteArray()), false);
	}

	/**
	 * Holds one property of each value kind: text with markup characters, an empty string, a
	 * negative int, a long, colours given by value, by reference and as inherit, a unit, rich
	 * text, a duration, a password, raw bytes including 255, a map whose key has a space and whose
	 * value has '=', and two levels of nesting, the inner one a container subclass.
	 */
	static PropCnr sample() throws Exception {
		PropCnr root = new PropCnr(Atom.get("file"));
		root.addProp(new StringProp(Atom.get("$descr"), "A <b>&amp; text"));
		root.addProp(new StringProp(Atom.get("empty"), ""));
		root.addProp(new BoolProp(Atom.get("flag"), true));
		root.addProp(new IntProp(Atom.get("count"), -42));
		// 3761254448 is above the int maximum 2147483647, so this checks that the long does not
		// pass through an int on the way.
		root.addProp(new LongProp(Atom.get("big"), 3761254448L));
		root.addProp(new ColorProp(Atom.get("fg"), new GColor(0x80FF0000, true)));
		root.addProp(new ColorProp(Atom.get("bg"), GColor.ofRef("style/brand")));
		root.addProp(new ColorProp(Atom.get("inh"), GColor.INHERIT));
		root.addProp(new UnitProp(Atom.get("cx"), GUnit.createGUnit("1.5em")));
		root.addProp(new KStringProp(Atom.TEXT, new KString(KString.Type.HTML, "Hello <b>world</b>", false)));
		root.addProp(new ValueProp(Atom.get("val"), new Value(Duration.ofMinutes(90))));
		root.addProp(new PasswordProp(Atom.get("key_"), "secret-key"));
		root.addProp(new PKCS12IdentityProp(Atom.get("p12"), new byte[] { 1, 2, (byte) 255 }));
		StringMapProp map = new StringMapProp(Atom.SYSTEM);
		map.put("a", "1");
		map.put("b c", "x=y");
		root.addProp(map);
		PropCnr inner = new PropCnr(Atom.get("inner"));
		inner.setString("name", "n");
		inner.setInt("i", 7);
		PropCnr deeper = new EditorPropCnr(Atom.get("deeper"));
		deeper.setBool("b", false);
		inner.addProp(deeper);
		root.addProp(inner);
		return root;
	}

	@Test
	void xmlRoundTripKeepsValuesOfEachKindAndNesting() throws Exception {
		PropFactory f = factory();
		PropCnr root = sample(), back = roundTrip(f, root);
		// equalsTree compares names and values; assertNotSame confirms that a new tree was built.
		assertTrue(root.equalsTree(back));
		assertNotSame(root, back);
		assertEquals("A <b>&amp; text", back.getString("$descr"));
		assertEquals("", back.getString("empty"));
		assertEquals(-42, back.getInt("count"));
		assertEquals(3761254448L, back.getProp("big").getPropValue());
		assertEquals(new GColor(0x80FF0000, true), ((ColorProp) back.getProp("fg")).getColor());
		assertEquals("style/brand", ((ColorProp) back.getProp("bg")).getColor().getRef());
		assertTrue(((ColorProp) back.getProp("inh")).getColor().isInherited());
		assertEquals("1.5em", ((UnitProp) back.getProp("cx")).getUnit().getCSSValue());
		assertEquals(root.getProp(Atom.TEXT).getPropValue(), back.getProp(Atom.TEXT).getPropValue());
		assertEquals(new Value(Duration.ofMinutes(90)), back.getProp("val").getPropValue());
		assertEquals("x=y", ((StringMapProp) back.getProp("system")).getValue("b c"));
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, (byte[]) back.getProp("p12").getPropValue());
		assertEquals(7, ((PropCnr) back.getPropFromPath("inner")).getInt("i"));
		assertInstanceOf(EditorPropCnr.class, back.getPropFromPath("inner/deeper"));
		assertFalse(((PropCnr) back.getPropFromPath("inner/deeper")).getBool("b", true));
		// Children come back in the same index order.
		assertArrayEquals(root.getPropIndexes(), back.getPropIndexes());
		// A freshly loaded tree does not count as changed.
		assertFalse(back.isChanged());

		((StringProp) back.getProp("empty")).setPropValue("changed");
		assertFalse(root.equalsTree(back));
	}

	@Test
	void secretValuesStayOutOfFilesAndBadChildrenAreSkipped() throws Exception {
		PropFactory f = factory();
		PropCnr root = new PropCnr(Atom.get("r"));
		StringProp s = new StringProp(Atom.get("token"), "abc");
		// A secret value stays out of the file: after loading, the secret flag is kept but the
		// value is empty.
		s.setPropSecret(true);
		root.addProp(s);
		root.addProp(new StringProp(Atom.get("plain"), "p"));
		PropCnr back = roundTrip(f, root);
		assertTrue(back.getProp("token").isPropSecret());
		assertEquals("", back.getString("token"));

		// An unknown element inside a container is skipped with one warning, and its valid sibling
		// still loads.
		String xml = "<PropCnr name='r'><NoSuchProp name='x'/><IntProp name='i'>5</IntProp></PropCnr>";
		List<String> warnings = new ArrayList<>();
		// Overrides the warning hook so the skipped element can be counted.
		PropCnr cnr = new PropCnr() {
			@Override
			protected void logPropNotFound(String warning) {
				warnings.add(warning);
			}
		};
		cnr.initializeProp(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		assertEquals(5, cnr.getInt("i"));
		assertEquals(1, warnings.size());
		// A bare IntProp root without a name is rejected by the loader, and text that does not
		// parse as an int raises a validation error.
		assertThrows(PropException.class, () -> f.loadPropTree(null, "bad", new ByteArrayInputStream("<IntProp>1</IntProp>".getBytes()), false));
		assertThrows(PropValidateException.class, () -> new IntProp(Atom.get("x"), 1).fromElementString("one"));
	}

	@Test
	void eventsFireOncePerChangeWithTheirKind() throws Exception {
		PropCnr root = sample();
		PropCnr inner = (PropCnr) root.getProp("inner");
		List<GEvent> events = new ArrayList<>();
		root.addPropListener(events::add);

		StringProp name = (StringProp) inner.getProp("name");
		// setPropValue returns true only when the value really changes, so the second identical
		// call fires no event.
		assertTrue(name.setPropValue("m"));
		assertFalse(name.setPropValue("m"));
		assertEquals(1, events.size());
		assertEquals(GEvent.VALUE, events.get(0).getEventID());
		assertSame(name, events.get(0).getSource());
		// The change also marks the root as changed.
		assertTrue(root.isChanged());

		events.clear();
		IntProp added = new IntProp(Atom.get("added"), 1);
		inner.addProp(added);
		// Adding fires one ADDED event carrying both the new property and its container.
		assertEquals(List.of(GEvent.ADDED), ids(events));
		assertSame(added, ((PropCnrEvent) events.get(0)).getProperty());
		assertSame(inner, ((PropCnrEvent) events.get(0)).getContainer());

		events.clear();
		// Rename fires one NAME event holding the old atom, and lookups then work only under the
		// new name.
		added.renameProp(Atom.get("renamed"));
		assertEquals(List.of(GEvent.NAME), ids(events));
		assertEquals("added", ((PropNameEvent) events.get(0)).getOldAtom().getAtomName());
		assertSame(added, inner.getProp("renamed"));
		assertNull(inner.getProp("added"));

		events.clear();
		// After reordering, the first atom listed has index 0.
		inner.reorderProps(new Atom[] { Atom.get("renamed"), Atom.get("deeper"), Atom.get("i"), Atom.NAME });
		assertEquals(List.of(GEvent.REORDER), ids(events));
		assertEquals(0, added.getPropIndex());

		events.clear();
		List<GEvent> own = new ArrayList<>();
		added.addPropListener(own::add);
		// Removing fires REMOVED to the container's listeners and DISPOSE to the child's own; the
		// child is then detached and refuses new values.
		assertTrue(inner.removeProp(Atom.get("renamed")));
		assertEquals(List.of(GEvent.REMOVED), ids(events));
		assertEquals(List.of(GEvent.DISPOSE), ids(own));
		assertTrue(added.isDisposed());
		assertNull(added.getParent());
		assertThrows(PropValidateException.class, () -> added.setPropValue(3));

		events.clear();
		// Adding the same error key twice fires only one ATTRIBUTE event; the tree then reports
		// severity 2 for it.
		name.addPropError(new PropErrorItem("e", "bad", IPropErrorItem.ERROR));
		name.addPropError(new PropErrorItem("e", "bad", IPropErrorItem.ERROR));
		assertEquals(List.of(GEvent.ATTRIBUTE), ids(events));
		assertEquals(2, root.getPropTreeErrorSeverity(false));
		name.removePropError("e");
		assertFalse(root.hasPropTreeError(true));
	}

	/**
	 * Turns events into their ids so that sequences can be compared with List.of.
	 */
	static List<Integer> ids(List<GEvent> l) {
		return l.stream().map(GEvent::getEventID).toList();
	}

	@Test
	void renameAndMoveKeepReferencesResolvable() throws Exception {
		PropCnr module = new PropCnr(Atom.get("module"));
		PropCnr style = new PropCnr(Atom.get("style")), other = new PropCnr(Atom.get("other"));
		module.addProp(style);
		module.addProp(other);
		PropCnr file = new PropCnr(Atom.get("brand"));
		PropCnr data = new PropCnr(Atom.DATA_CONTAINER);
		file.addProp(data);
		style.addProp(file);
		// The reference name leaves out the $data container, while the full name keeps it; the
		// reference name resolves from the sibling 'other' as well.
		assertEquals("style/brand", data.getReferencePropName());
		assertEquals("style/brand/$data", data.getFullPropName());
		assertSame(data, other.getPropFromReference(data.getReferencePropName()));
		StringProp item = new StringProp(Atom.get("item"));
		data.addProp(item);
		assertSame(item, other.getPropFromReference(item.getReferencePropName()), "style/brand/item");
		// A relative name exists only from an ancestor; from the sibling 'other' the result is
		// null.
		assertEquals("brand/$data", data.getRelativePropName(style));
		assertNull(data.getRelativePropName(other));

		List<GEvent> events = new ArrayList<>();
		module.addPropListener(events::add);
		// After renaming, the new reference name resolves and the old 'style/brand' no longer
		// does.
		file.renameProp(Atom.get("primary"));
		assertSame(data, module.getPropFromReference(data.getReferencePropName()));
		assertNull(module.getPropFromReference("style/brand"));

		// moveProp moves the file into 'other' under the new name 'moved' at index 0; it fires
		// NAME then MOVE and leaves the file undisposed.
		other.moveProp(file, Atom.get("moved"), 0);
		assertEquals("other/moved", data.getReferencePropName());
		assertSame(data, module.getPropFromReference("other/moved"));
		assertEquals(List.of(GEvent.NAME, GEvent.MOVE), ids(events));
		assertSame(style, ((PropMoveEvent) events.get(1)).getOldContainer());
		assertFalse(file.isDisposed());

		other.addProp(new StringProp(Atom.get("taken")));
		// Renaming onto a name the parent already holds throws, and so does moving a child into
		// the container it already sits in.
		assertThrows(PropException.class, () -> file.renameProp(Atom.get("taken")));
		assertThrows(PropException.class, () -> file.moveProp(other, null, -1));
		// For a name in use, both helpers return the name with 1 appended.
		assertEquals(Atom.get("taken1"), other.createUniqueAtom("taken"));
		assertEquals(Atom.get("moved1"), other.createCopyOfAtom(Atom.get("moved")));

		// The clone is deep and has no parent.
		PropCnr clone = module.clone();
		assertTrue(module.equalsTree(clone));
		assertNotSame(data, clone.getPropFromPath("other/moved/$data"));
		assertNull(clone.getParent());
	}

	/**
	 * Subclass the designer interface puts in place of StringProp when a tree is loaded.
	 */
	public static class DesignerString extends StringProp {
	}

	/**
	 * Records every property it is asked to extend; the list is static because the extender is
	 * registered by class, not as an instance.
	 */
	public static class Counter implements PropExtenderFactory.IPropExtender {
		static final List<GProp<?>> extended = new ArrayList<>();

		@Override
		public void extend(GProp<?> prop) {
			extended.add(prop);
		}
	}

	@Test
	void designerFactorySubstitutesSubclassesAndExtends() throws Exception {
		PropCnr root = new PropCnr(Atom.get("r"));
		root.setString("s", "v");
		// Maps StringProp to the test subclass and returns null for every other class.
		PropFactory.setDesignerInterface(c -> c == StringProp.class ? DesignerString.class : null);
		PropExtenderFactory.register(Counter.class);
		try {
			PropFactory designer = factory(), server = new PropFactory(1, getClass().getClassLoader());
			server.loadPropDefinitions();
			PropCnr d = roundTrip(designer, root), s = roundTrip(server, root);
			assertInstanceOf(DesignerString.class, d.getProp("s"));
			assertEquals("v", d.getString("s"));
			assertEquals(StringProp.class, s.getProp("s").getClass());
			assertTrue(Counter.extended.contains(d.getProp("s")));
			// After a plugin is registered from a schema resource, the plugin's container class
			// appears in the client class name map only when true is passed, while built-in
			// classes map to their short names either way.
			designer.registerPlugIn("test", getClass().getClassLoader().getResource("com/zaltenex/prop/schema/properties.xml"), null, null);
			assertEquals(1, designer.getLoadedPlugins(null).size());
			assertEquals("Memento", designer.createClientClassNameMap(true).get("com.zaltenex.prop.MementoPropCnr"));
			assertNull(designer.createClientClassNameMap(false).get("com.zaltenex.prop.MementoPropCnr"));
			assertEquals("StringProp", designer.createClientClassNameMap(false).get(StringProp.class.getName()));
		} finally {
			// Resets the static designer interface so other tests load plain classes.
			PropFactory.setDesignerInterface(null);
		}
	}
}
