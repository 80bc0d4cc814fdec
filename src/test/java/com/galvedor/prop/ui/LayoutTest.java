/*
 * Exercises layout props and the UI component tree. LayoutProp, AbsoluteData and GridData record
 * size, position, move-size and alignment changes. Components find their parent, their panel and
 * their reference path. Clone and a file round trip keep predefined children single. MUISwitch and
 * UIPanelBase derive state from other props. recorder logs the name of each edit a setter asks
 * for, so the tests can check which kind of edit a change produced; panel builds the three-level
 * tree used by several tests.
 */
package com.galvedor.prop.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ValueProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class LayoutTest {
	/** An operation that performs each change at once and logs its kind. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static IComplexOperation recorder(List<String> log) {
		// A dynamic proxy implements the interface. For each call the first argument is the target
		// prop and the second the new value or child. Any other method throws, so a setter that
		// issues an unexpected operation fails the test.
		return (IComplexOperation) Proxy.newProxyInstance(LayoutTest.class.getClassLoader(), new Class<?>[] { IComplexOperation.class }, (p, m, a) -> {
			log.add(m.getName());
			switch (m.getName()) {
			case "setPropValue" -> ((GProp) a[0]).setPropValue(a[1]);
			case "addProp" -> ((PropCnr) a[0]).addProp((GProp<?>) a[1]);
			// removeProp detaches the prop through its current parent, so the prop must already be
			// attached.
			case "removeProp" -> ((GProp<?>) a[0]).getParent().removeProp((GProp<?>) a[0]);
			default -> throw new UnsupportedOperationException(m.getName());
			}
			return null;
		});
	}

	/** panel / comps / box (heading) / comps / button */
	static UIPanelBase panel(UIComp button) {
		// The panel is returned without a parent; tests that need a module root add it themselves.
		UIPanelBase panel = new UIPanelBase(Atom.get("main"));
		MUIHeading box = new MUIHeading(Atom.get("box"));
		panel.getCompsCnr().addProp2(box);
		box.getCompsCnr().addProp2(button);
		return panel;
	}

	@Test
	void sizePositionAndMoveSizeAreRecordedOnlyWhenChanged() {
		List<String> log = new ArrayList<>();
		IComplexOperation op = recorder(log);
		LayoutProp lp = new LayoutProp(Atom.LAYOUT);
		// A plain LayoutProp has no x or y, so setPosition returns false and nothing is logged.
		assertFalse(lp.setPosition(new GUnit(1), new GUnit(2), op), "plain layout data has no position");
		// setSize returns whether anything changed. The first call adds the width child through
		// addProp, the repeat with an equal value issues nothing, and a null height leaves the
		// height absent.
		assertTrue(lp.setSize(new GUnit(100), null, op));
		assertFalse(lp.setSize(new GUnit(100), null, op));
		assertEquals(new GUnit(100), lp.getLayoutWidth());
		assertNull(lp.getLayoutHeight());
		assertEquals(List.of("addProp"), log);
		// With a null operation the setter changes the props directly and logs nothing, but still
		// returns true.
		assertTrue(lp.setSize(new GUnit(120), new GUnit(30), null), "without operation the change is direct");
		assertEquals(new GUnit(30), lp.getLayoutHeight());

		AbsoluteData abs = new AbsoluteData(Atom.LAYOUT);
		// AbsoluteData does hold a position; a null y leaves only x set.
		assertTrue(abs.setPosition(new GUnit(5), null, op));
		assertEquals(new GUnit(5), ((UnitProp) abs.getProp("x")).getUnit());
		// The move-size sequence is logged on its own. true,1 adds moveSizeX; the repeat adds
		// nothing; false,2 adds moveSizeY; true,2 changes X through setPropValue; true,0 removes
		// X; the second 0 finds nothing to remove.
		log.clear();
		abs.setMoveSize(true, 1, op);
		abs.setMoveSize(true, 1, op);
		abs.setMoveSize(false, 2, op);
		assertEquals(1, abs.getMoveSizeX());
		assertEquals(2, abs.getMoveSizeY());
		abs.setMoveSize(true, 2, op);
		abs.setMoveSize(true, 0, op);
		abs.setMoveSize(true, 0, op);
		assertEquals(0, abs.getMoveSizeX());
		assertNull(abs.getProp("moveSizeX"));
		assertEquals(List.of("addProp", "addProp", "setPropValue", "removeProp"), log);
		// Value 3 is rejected for the y axis.
		assertThrows(IllegalArgumentException.class, () -> abs.setMoveSize(false, 3, op));
	}

	@Test
	void gridAlignmentSetsFillAndVerifiesAgainstTheComponent() {
		GridData gd = new GridData(Atom.LAYOUT);
		// setAlignX returns the value it set; alignment 4 makes the width count as indirectly
		// defined, while the height does not.
		assertEquals(4, gd.setAlignX(4, null));
		assertTrue(gd.isWidthIndirectlyDefined());
		assertFalse(gd.isHeightIndirectlyDefined());
		List<String> log = new ArrayList<>();
		// Once the align prop exists, a new value is a single setPropValue and not an add.
		gd.setAlignX(2, recorder(log));
		assertEquals(List.of("setPropValue"), log);
		assertEquals(2, gd.getAlignPropX().getInt());

		// fixed reports that it cannot align on x and forces alignment 4.
		UIComp free = new UIComp(Atom.get("free")), fixed = new UIComp(Atom.get("fixed")) {
			@Override
			public boolean canAlignX() {
				return false;
			}

			@Override
			public int getForcedAlignX() {
				return 4;
			}
		};
		PropVerification v = new PropVerification(null);
		// A freely alignable component with valid alignment gives no errors.
		gd.verifyAlignX(free, v);
		gd.verifyAlignY(free, v);
		assertTrue(v.getErrors().isEmpty());
		// Alignment 2 on fixed gives a warning, not an error.
		gd.verifyAlignX(fixed, v);
		assertEquals(IPropErrorItem.WARNING, v.getErrors().get(0).getSeverity(), "a fixed component takes no other alignment");
		// After switching to the forced value 4, the list is cleared so that only the new check
		// counts.
		gd.setAlignX(4, null);
		v.getErrors().clear();
		gd.verifyAlignX(fixed, v);
		assertTrue(v.getErrors().isEmpty(), "its forced alignment is fine");
		// The list was empty after the previous check, so the error at index 0 comes from y
		// alignment 9, even on a free component.
		gd.setAlignY(9, null);
		gd.verifyAlignY(free, v);
		assertEquals(IPropErrorItem.ERROR, v.getErrors().get(0).getSeverity());
	}

	@Test
	void componentTreeNavigationReferenceAndFlexVerification() throws Exception {
		UIComp button = new UIComp(Atom.get("ok"));
		UIPanelBase panel = panel(button);
		PropCnr root = new PropCnr(Atom.get("module"));
		root.addProp(panel);
		MUIHeading box = (MUIHeading) panel.getCompsCnr().getProp("box");
		assertSame(box, button.getUIParent());
		assertSame(panel, box.getUIParent());
		// A panel has no UI parent even though it sits under root, and getUIPanel on a panel
		// returns the panel itself.
		assertNull(panel.getUIParent());
		assertSame(panel, button.getUIPanel());
		assertSame(panel, panel.getUIPanel());
		// getUIRef joins names from the panel downward with slashes; a component outside any panel
		// throws IllegalStateException.
		assertEquals("main/box/ok", button.getUIRef());
		assertEquals("main", panel.getUIRef());
		assertThrows(IllegalStateException.class, () -> new UIComp(Atom.get("lost")).getUIRef());
		// A heading has a HeadingLayout bound to the heading and to its comps container; a plain
		// UIComp has no layout manager.
		assertTrue(box.getLayoutMgr() instanceof HeadingLayout);
		assertSame(box, box.getLayoutMgr().getUIContainer());
		assertSame(box.getCompsCnr(), box.getLayoutMgr().getCompsCnr());
		assertArrayEquals(new UIComp[] { button }, box.getCompsCnr().getUIComps());
		assertNull(button.getLayoutMgr());
		assertEquals(-1, box.getDeviceType());
		assertNotNull(panel.getLayout(), "a panel has its own size");
		// Removing the panel's layout through the button leaves it in place, because the layout is
		// not the button's child.
		button.removeProp2(panel.getLayout());
		assertNotNull(panel.getLayout(), "only a child is removed");

		FlexLayout flex = new FlexLayout(Atom.LAYOUT_MANAGER);
		// Direction 3 alone verifies with no error; adding wrap 3 makes verification report an
		// error.
		flex.setInt("dir", 3);
		PropVerification v = new PropVerification(null);
		assertEquals(0, v.verify(flex));
		flex.setInt("wrap", 3);
		assertEquals(IPropErrorItem.ERROR, v.verify(flex));
	}

	@Test
	void cloneAndFileReadKeepPredefinedPropsOwnAndSingle() throws Exception {
		MUITabBar bar = new MUITabBar(Atom.get("tabs"));
		// The clone gets its own comps container, and its layout manager points at the clone, not
		// at the original.
		MUITabBar copy = (MUITabBar) bar.clone();
		assertNotSame(bar.getCompsCnr(), copy.getCompsCnr());
		assertSame(copy, copy.getLayoutMgr().getUIContainer());

		UIPanelBase panel = panel(new MUISwitch(Atom.get("sw")));
		// The themes include a mobile one, so after reading back getThemes reports mobile.
		panel.setString("themes", "flat,ios7");
		// Loads prop definitions through this class loader, turns the panel into a DOM document,
		// writes it as XML bytes and reads it back as a tree.
		PropFactory f = new PropFactory(1, getClass().getClassLoader());
		f.loadPropDefinitions();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(f.createDocument(panel)), new StreamResult(out));
		UIPanelBase read = (UIPanelBase) f.loadPropTree(null, "test", new ByteArrayInputStream(out.toByteArray()), false);
		assertEquals(panel.getPropCount(), read.getPropCount());
		MUIHeading box = (MUIHeading) read.getCompsCnr().getProp("box");
		// Reading from the file does not add the heading's predefined comps container and layout
		// manager a second time.
		assertEquals(2, box.getPropCount(), "components and layout manager, not doubled");
		assertTrue(box.getCompsCnr().getProp("sw") instanceof MUISwitch);
		assertTrue(read.getThemes().isMobile());
	}

	@Test
	void switchStateFollowsTheFieldWithoutChangingThePanel() throws Exception {
		MUISwitch sw = new MUISwitch(Atom.get("sw"));
		UIPanelBase panel = panel(sw);
		// The checked and unchecked values tie field values Y and N to the checked state.
		sw.addProp(new ValueProp(Atom.get("checkedValue"), new Value("Y")));
		sw.addProp(new ValueProp(Atom.get("uncheckedValue"), new Value("N")));
		// Setup changes are marked as unchanged so that later checks see only what onValueChanged
		// does.
		panel.setUnchanged();
		List<Integer> events = new ArrayList<>();
		panel.addPropListener(e -> events.add(e.getEventID()));
		sw.onValueChanged(null, new Value("Y"), null, null);
		assertTrue(sw.getBool("checked"));
		sw.onValueChanged(null, new Value("N"), null, null);
		assertFalse(sw.getBool("checked"));
		// With checkNoMatch, the value 7, which matches neither, sets checked to true; null then
		// leaves it true, so only one VALUE event fires.
		sw.setBool("checkNoMatch", true);
		panel.setUnchanged();
		events.clear();
		sw.onValueChanged(null, new Value(7), null, null);
		assertTrue(sw.getBool("checked"));
		sw.onValueChanged(null, null, null, null);
		assertTrue(sw.getBool("checked"));
		assertEquals(List.of(GEvent.VALUE), events, "one event per change of state");
		// The state change fires a VALUE event but does not mark the panel as changed.
		assertFalse(panel.isChanged());
	}

	@Test
	void panelTextTableAndParticipantDescription() throws Exception {
		UIPanelBase panel = new UIPanelBase(Atom.get("main"));
		PropCnr root = new PropCnr(Atom.get("module"));
		root.addProp(panel);
		TextTable table = new TextTable(Atom.get("texts"));
		root.addProp(table);
		// setDefaultTextTable finds a table by name among the module's props; an unknown name
		// gives null, and null removes the prop.
		assertNull(panel.getDefaultTextTable());
		panel.setDefaultTextTable("texts");
		assertSame(table, panel.getDefaultTextTable());
		panel.setDefaultTextTable("nothing");
		assertNull(panel.getDefaultTextTable());
		panel.setDefaultTextTable(null);
		assertNull(panel.getProp("defaultTextTable"));
		// With no description, the participant description falls back to the name.
		assertEquals("main", panel.getParticipantDescription());
		panel.addProp(new StringProp(Atom.DESCR, "Main panel"));
		assertEquals("Main panel", panel.getParticipantDescription());
		assertFalse(panel.isMobileType());
		panel.setBool("mobile", true);
		assertTrue(panel.isMobileType());
		// An unknown theme name makes getThemes return null and makes verification mark the themes
		// prop with an error.
		panel.setString("themes", "flat,nosuch");
		assertNull(panel.getThemes());
		assertEquals(IPropErrorItem.ERROR, new PropVerification(null).verify(panel));
		assertNotNull(panel.getProp(Atom.THEMES).getPropError());
	}
}
