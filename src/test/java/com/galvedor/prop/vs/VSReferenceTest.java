/*
 * Tests how references from UI components to a VirtualSpace resolve and how panels join and leave
 * a VirtualSpace. A field reference resolves against the nearest VSComponentReference scope on an
 * enclosing component, and otherwise against the VirtualSpace connected to its panel. ref sets a
 * reference's path and attaches it to its owner. The second test drives VSParticipantsHolder
 * through recorder to see which edits connect, move and disconnect a panel. The last test covers
 * VSField null rules and the raw value.
 */
package com.galvedor.prop.vs;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.MUIHeading;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VSReferenceTest {
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static IComplexOperation recorder(List<String> log) {
		// Applies each requested edit at once and logs its method name; any other method throws.
		return (IComplexOperation) Proxy.newProxyInstance(VSReferenceTest.class.getClassLoader(), new Class<?>[] { IComplexOperation.class }, (p, m, a) -> {
			log.add(m.getName());
			switch (m.getName()) {
			case "setPropValue" -> ((GProp) a[0]).setPropValue(a[1]);
			case "addProp" -> ((PropCnr) a[0]).addProp((GProp<?>) a[1]);
			case "removeProp" -> ((GProp<?>) a[0]).getParent().removeProp((GProp<?>) a[0]);
			default -> throw new UnsupportedOperationException(m.getName());
			}
			return null;
		});
	}

	static <R extends VSRelativeReference<?>> R ref(PropCnr owner, R r, String path) throws Exception {
		// The path is set before the reference joins the owner.
		r.setPropValue(new ReferenceString(path));
		owner.addProp(r);
		return r;
	}

	@Test
	void referencesResolveRelativeToTheNearestScopeElseTheVirtualSpace() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module"));
		VirtualSpace vs = new VirtualSpace(Atom.get("vs"));
		root.addProp(vs);
		VSComponent customer = new VSComponent(Atom.get("customer"));
		vs.addProp(customer);
		VSField name = new VSField(Atom.get("name")), flag = new VSField(Atom.get("flag"));
		customer.addProp(name);
		vs.addProp(flag);
		UIPanelBase panel = new UIPanelBase(Atom.get("main"));
		root.addProp(panel);
		MUIHeading box = new MUIHeading(Atom.get("box"));
		panel.getCompsCnr().addProp(box);
		UIComp inBox = new UIComp(Atom.get("a")), top = new UIComp(Atom.get("b"));
		box.getCompsCnr().addProp(inBox);
		panel.getCompsCnr().addProp(top);

		// Before the panel is connected, the reference has nothing to resolve against.
		VSFieldReference topFlag = ref(top, new VSFieldReference(Atom.VSFIELD), "flag");
		assertNull(topFlag.getVSTarget(), "no VirtualSpace connected yet");
		// With a null operation the connection is made directly.
		assertTrue(VSParticipantsHolder.setVirtualSpace(panel, vs, null));
		assertSame(flag, topFlag.getVSTarget());
		// No scope lies above box, so customer is looked up in the VirtualSpace.
		VSComponentReference scope = ref(box, new VSComponentReference(Atom.get("vsSF")), "customer");
		assertSame(customer, scope.getVSTarget(), "a scope is relative to the scopes above it, not to itself");
		// inBox sits inside box, so name is looked up inside customer.
		VSFieldReference boxName = ref(inBox, new VSFieldReference(Atom.VSFIELD), "name");
		assertSame(name, boxName.getVSTarget());
		assertSame(vs, name.getVirtualSpace());
		// A focus reference resolves through the same scope as a field reference.
		VSFocusReference focus = ref(inBox, new VSFocusReference(Atom.get("vsFocus")), "name");
		assertSame(name, focus.getVSTarget());
		// A field reference that names a component does not resolve, and it is the only error
		// verification finds under root.
		VSFieldReference wrongClass = ref(top, new VSFieldReference(Atom.get("group")), "customer");
		assertNull(wrongClass.getVSTarget());

		PropVerification v = new PropVerification(null);
		assertEquals(IPropErrorItem.ERROR, v.verify(root));
		assertEquals(1, v.getErrors().size());
		assertSame(wrongClass, v.getErrors().get(0).getProp());
		// Once the scope path is broken, references under box stop resolving, while top, outside
		// that scope, still finds flag.
		scope.setPropValue(new ReferenceString("nosuch"));
		assertNull(boxName.getVSTarget(), "a broken scope does not fall back to the VirtualSpace");
		assertSame(flag, topFlag.getVSTarget());
	}

	@Test
	void participantsAreConnectedMovedDisconnectedAndCollected() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module"));
		VirtualSpace vs = new VirtualSpace(Atom.get("vs")), vs2 = new VirtualSpace(Atom.get("vs2"));
		UIPanelBase panel = new UIPanelBase(Atom.get("main"));
		root.addProp(vs);
		root.addProp(vs2);
		root.addProp(panel);
		List<String> log = new ArrayList<>();
		IComplexOperation op = recorder(log);

		// Connecting logs two addProp edits; a second call with the same space returns false and
		// logs nothing more.
		assertTrue(VSParticipantsHolder.setVirtualSpace(panel, vs, op));
		assertSame(vs, panel.getVirtualSpace());
		assertTrue(vs.getParticipantsHolder().contains(panel));
		assertFalse(VSParticipantsHolder.setVirtualSpace(panel, vs, op), "nothing to change");
		assertEquals(List.of("addProp", "addProp"), log);

		// Switching moves the panel from the holder of vs to the holder of vs2, and the
		// participant's reference becomes the new space's name.
		assertTrue(VSParticipantsHolder.setVirtualSpace(panel, vs2, op));
		assertSame(vs2, panel.getVirtualSpace());
		assertFalse(vs.getParticipantsHolder().contains(panel));
		assertTrue(vs2.getParticipantsHolder().contains(panel));
		assertEquals("vs2", panel.getVSParticipant().getReference());

		// null disconnects: the participant prop is removed and the holder drops the panel.
		assertTrue(VSParticipantsHolder.setVirtualSpace(panel, null, op));
		assertNull(panel.getVSParticipant());
		assertFalse(vs2.getParticipantsHolder().contains(panel));

		// This panel already carries a participant prop that names vs. addParticipants finds it
		// under the folder it is given and registers it with the holder of vs.
		UIPanelBase pasted = new UIPanelBase(Atom.get("copy"));
		VSParticipant p = new VSParticipant(Atom.VIRTUALSPACE);
		p.setPropValue("vs");
		pasted.addProp(p);
		PropCnr folder = new PropCnr(Atom.get("folder"));
		root.addProp(folder);
		folder.addProp(pasted);
		VSParticipantsHolder.addParticipants(new GProp<?>[] { folder }, op);
		assertTrue(vs.getParticipantsHolder().contains(pasted));

		PropVerification v = new PropVerification(null);
		assertEquals(0, v.verify(root));
		// Listing panel, which has no participant since it was disconnected, leads to a warning.
		vs.getParticipantsHolder().add(panel, null);
		assertEquals(IPropErrorItem.WARNING, v.verify(root), "a listed participant that is not connected");
	}

	@Test
	void fieldNullsAndRawValue() throws Exception {
		VSField f = new VSField(Atom.get("f"));
		// A new field allows null and starts with a null raw value.
		assertTrue(f.isNullAllowed());
		assertTrue(f.getRawValue().isNull());
		f.setBool("nullAllowed", false);
		assertFalse(f.isNullAllowed());
		f.setBool("nullAllowed", true);
		// Type int overrides nullAllowed set to true.
		f.setString("type", "int");
		assertFalse(f.isNullAllowed(), "a primitive takes no null");
		// The raw value is taken from the value child.
		f.addProp(new ValueProp(Atom.get("value"), new Value(3)));
		assertEquals(new Value(3), f.getRawValue());
	}
}
