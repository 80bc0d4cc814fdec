/*
 * Checks that verification records problems on properties and replaces them on each run. A
 * container subclass adds its own rules after the base checks: a missing name or port is recorded
 * against the container as a child error, an empty name against the name property itself.
 * verifyTree returns the messages of errors only, or null when there are none. Each run clears the
 * verification errors of the run before, while other kinds of error stay.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropVerificationTest {
	/** Requires a non-empty name and warns when "port" is missing. */
	static class Settings extends PropCnr {
		Settings() {
			super(Atom.get("settings"));
		}

		@Override
		public boolean verify(PropVerification pv) {
			// The base rules run first, and a false result skips this class's checks.
			if (!super.verify(pv))
				return false;
			StringProp name = (StringProp) getProp(Atom.NAME, StringProp.class);
			if (name == null)
				pv.add(new PropVerificationError(this, Atom.NAME, PropVerificationError.Severity.ERROR, "Name", "Name must be defined"));
			else if (name.getString().isEmpty())
				pv.add(new PropVerificationError("name", PropVerificationError.Severity.ERROR, "Name", name, "Name is {0}", new String[] { "empty" }));
			if (getProp("port") == null)
				pv.add(new PropVerificationError(this, "port", PropVerificationError.Severity.WARNING, "Port", "Port is missing"));
			return true;
		}
	}

	@Test
	void verificationReportsAndReplacesErrors() throws Exception {
		PropCnr root = new PropCnr(Atom.get("root"));
		Settings s = new Settings();
		root.addProp(s);

		// Of the two problems only the error is listed; the warning is still kept on the
		// container.
		List<String> problems = root.verifyTree(null);
		assertEquals(1, problems.size());
		assertTrue(problems.get(0).contains("Name must be defined"));
		assertEquals("Name must be defined", s.getChildPropError(Atom.NAME).getMessage());
		assertEquals(IPropErrorItem.WARNING, s.getChildPropError(Atom.get("port")).getSeverity());
		// Child errors held by the container count only when true is passed: 2 with it, 0 without.
		assertEquals(2, root.getPropTreeErrorSeverity(true));
		assertEquals(0, root.getPropTreeErrorSeverity(false));

		s.setString("name", "");
		s.setInt("port", 80);
		// Verifying again drops both earlier child errors and puts the new error on the name
		// property itself.
		assertNotNull(root.verifyTree(null));
		assertNull(s.getChildPropError(Atom.NAME));
		assertNull(s.getChildPropError(Atom.get("port")));
		StringProp name = (StringProp) s.getProp(Atom.NAME);
		assertEquals("Name is empty", name.getPropError("name").getMessage());
		List<PropErrorItemOrigin> items = new ArrayList<>();
		root.getErroredPropItems(items, true);
		assertEquals(1, items.size());
		assertSame(name, items.get(0).prop());

		// An error without a key, made from input that did not parse, survives both a new value
		// and another verification run, while the keyed verification error is cleared.
		name.addPropError(new PropErrorItemValue("typed", "not parsed"));
		name.setPropValue("ok");
		assertNull(root.verifyTree(null));
		assertNull(name.getPropError("name"));
		assertEquals("typed", ((PropErrorItemValue) name.getPropError((String) null)).getInput());

		// Taking the whole error object and setting it back restores it unchanged.
		PropError before = name.getPropError();
		name.setPropError(null);
		assertFalse(name.hasPropError());
		name.setPropError(before);
		assertEquals(before, name.getPropError());
	}
}
