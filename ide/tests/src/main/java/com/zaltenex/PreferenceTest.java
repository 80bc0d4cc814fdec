/*
 * Checks that the preference initializer seeds the defaults, and that saving one section writes
 * only that section's values into the preference store. The test changes zoom and scrollbar hiding
 * in the designer parameters and the port field. It then saves the general designer section and
 * the root section in turn, checking which store values each save changed. The finally block puts
 * the values back and saves both sections, so later tests see the defaults again.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class PreferenceTest {
	/** A-J7: the initializer seeds the defaults; the designer parameters and the host section are stored per section. */
	@Test
	void defaultsAreSeededAndSectionsStoredApart() throws Exception {
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		Preference preference = Preference.getInstance();
		assertEquals(100, store.getDefaultInt("zoom"));
		assertEquals(8080, store.getDefaultInt("portNumber"));
		assertTrue(store.getDefaultBoolean("doShowVSWizard"));
		assertEquals(100, Preference.getDefaultPanelValue("zoom"));

		PropCnr parameters = preference.getDesignerParameters();
		IntProp zoom = parameters.getProp("zoom", IntProp.class);
		BoolProp hide = parameters.getProp("autoHideScrollbars", BoolProp.class);
		assertEquals(store.getInt("zoom"), zoom.getPropValue());
		try {
			zoom.setPropValue(150);
			hide.setPropValue(true);
			preference.portNumber = 9090;
			preference.saveToStore(Preference.P_DESIGNER_GENERAL);
			assertEquals(150, store.getInt("zoom"));
			assertTrue(store.getBoolean("autoHideScrollbars"));
			// The port still being 8080 here shows that the general section does not carry it;
			// only the root save below writes it.
			assertEquals(8080, store.getInt("portNumber"), "another section");
			preference.saveToStore(Preference.P_ROOT);
			assertEquals(9090, store.getInt("portNumber"));
		} finally {
			zoom.setPropValue(100);
			hide.setPropValue(false);
			preference.portNumber = 8080;
			preference.saveToStore(Preference.P_DESIGNER_GENERAL);
			preference.saveToStore(Preference.P_ROOT);
		}
		// Confirms that the restoring saves reached the store, not just the in-memory props.
		assertFalse(store.getBoolean("autoHideScrollbars"));
	}
}
