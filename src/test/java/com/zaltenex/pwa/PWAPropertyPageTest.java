/*
 * Checks that copyChanges merges an edited clone back into its source one property at a time. An
 * untouched property keeps its identity, a changed value is written, a removed property is dropped
 * and a new one is added, so that the two trees then compare equal.
 */
package com.zaltenex.pwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;

import org.junit.jupiter.api.Test;

class PWAPropertyPageTest {

	@Test
	void onlyTheChangedSettingsAreWrittenBack() throws Exception {
		PropCnr app = new PropCnr(Atom.get("app"));
		app.addProp2(new StringProp(Atom.NAME, "Shop"));
		app.addProp2(new StringProp(Atom.get("themeColor"), "#fff"));
		app.addProp2(new StringProp(Atom.get("iconBG"), "#000"));
		PropCnr edited = app.clone();
		((StringProp) edited.getProp("themeColor")).setPropValue("#123");
		edited.removeProp2("iconBG");
		edited.addProp2(new StringProp(Atom.get("tileColor"), "#abc"));
		GProp<?> name = app.getProp(Atom.NAME);

		PWAPropertyPage.copyChanges(edited, app);
		// The untouched name must still be the very same object, not an equal replacement copied
		// over from the clone.
		assertSame(name, app.getProp(Atom.NAME));
		assertEquals("#123", app.getString("themeColor"));
		assertNull(app.getProp("iconBG"));
		assertEquals("#abc", app.getString("tileColor"));
		assertTrue(app.equalsTree(edited));
	}
}
