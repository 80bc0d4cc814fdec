/*
 * Tests the device and theme value types. GSimpleDevice round-trips through text and flips
 * orientation, and DeviceProp converts to and from element text. GThemes parses, masks and
 * round-trips through toString. UIThemes picks a prioritized theme, and UISchemes names its
 * schemes. Every value is built in place, and the tests share nothing.
 */
package com.galvedor.prop.ui.device;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ui.device.UIThemes.Name;

import org.junit.jupiter.api.Test;

class DeviceThemesTest {
	@Test
	void deviceTextRoundTripsAndOrientationTurnsRealDevicesOnly() throws Exception {
		GSimpleDevice ipad = GSimpleDevice.IPAD_LANDSCAPE;
		assertFalse(ipad.isPortrait());
		// changeOrientation turns landscape into portrait. The two devices are unequal but equal
		// without orientation, and flipping twice gives back an equal device.
		GSimpleDevice portrait = ipad.changeOrientation();
		assertTrue(portrait.isPortrait());
		assertNotEquals(ipad, portrait);
		assertTrue(portrait.equalsNoOrientation(ipad));
		assertEquals(ipad, portrait.changeOrientation());
		// The string constructor accepts dataToString output and yields an equal device, browser
		// kind included.
		assertEquals(portrait, new GSimpleDevice(portrait.dataToString()));
		assertEquals(GSimpleDevice.BROWSER, new GSimpleDevice(GSimpleDevice.BROWSER.dataToString()));
		assertTrue(new GSimpleDevice(GSimpleDevice.BROWSER.dataToString()).isBrowser());
		// Browser, float and panel-part devices cannot rotate, and changeOrientation returns the
		// same instance for each.
		for (GSimpleDevice d : new GSimpleDevice[] { GSimpleDevice.BROWSER, GSimpleDevice.FLOAT, GSimpleDevice.PANEL_PART }) {
			assertFalse(d.canChangeOrientation());
			assertSame(d, d.changeOrientation());
		}
		assertFalse(GSimpleDevice.FLOAT.equalsNoOrientation(GSimpleDevice.PANEL_PART));
		// Each malformed text, the empty string included, is rejected with
		// IllegalArgumentException.
		for (String bad : new String[] { "", "iPad", "device;iPad;0;768;2", "phone;X;1;1;1", "device;X;a;1;1", "device;X;10;10;0" })
			assertThrows(IllegalArgumentException.class, () -> new GSimpleDevice(bad), bad);

		DeviceProp p = new DeviceProp(Atom.DEVICE, portrait);
		// fromElementString undoes toElementString; text it cannot parse gives
		// PropValidateException.
		assertEquals(portrait, p.fromElementString(p.toElementString(portrait)));
		assertThrows(PropValidateException.class, () -> p.fromElementString("x"));
	}

	@Test
	void themesParseMaskAndWriteBack() {
		// Names are split at commas and surrounding spaces are ignored; the desktop themes come
		// back in the order listed.
		GThemes desktopOnly = new GThemes("claro, flat");
		assertArrayEquals(new Name[] { Name.DESKTOP_CLARO, Name.DESKTOP_FLAT }, desktopOnly.getDesktopThemes());
		assertFalse(desktopOnly.isMobile());
		assertNull(desktopOnly.getMobileThemes());

		// One mobile theme is enough to make the set mobile; a null list from a getter means no
		// restriction, as the wildcards *desktop and *mobile also give.
		GThemes mobile = new GThemes("ios7");
		assertNull(mobile.getDesktopThemes(), "no desktop theme listed allows all");
		assertTrue(mobile.isMobile());
		assertArrayEquals(new Name[] { Name.MOBILE_IOS_7 }, mobile.getMobileThemes());
		GThemes all = new GThemes("*desktop,*mobile");
		assertTrue(all.isMobile());
		assertNull(all.getMobileThemes());
		// An unknown name rejects the whole text.
		assertThrows(IllegalArgumentException.class, () -> new GThemes("flat,nosuch"));

		// Masking intersects. Masking all themes twice leaves only the names common to both masks:
		// dbootstrap for desktop and ios7 for mobile.
		GThemes m = all.mask(new GThemes("flat,dbootstrap,android,ios7")).mask(new GThemes("dbootstrap,ios7,windows"));
		assertArrayEquals(new Name[] { Name.DESKTOP_DBOOTSTRAP }, m.getDesktopThemes());
		assertArrayEquals(new Name[] { Name.MOBILE_IOS_7 }, m.getMobileThemes());
		assertFalse(mobile.mask(desktopOnly).isMobile(), "a scope without mobile themes allows none");
		// A null mask returns the same instance.
		assertSame(mobile, mobile.mask(null));
		// For each case, toString output parses back to an equal GThemes.
		for (GThemes t : new GThemes[] { desktopOnly, mobile, all, m, GThemes.DEFAULT_MOBILE })
			assertEquals(t, new GThemes(t.toString()), t.toString());
		assertArrayEquals(new Name[] { UIThemes.DEFAULT_DESKTOP_NAME }, GThemes.DEFAULT_MOBILE.getDesktopThemes());
		assertTrue(GThemes.DEFAULT_MOBILE.isMobile());
	}

	@Test
	void prioritizedThemeAndSchemes() {
		// getPrioritized gives the default desktop name among all desktop themes and skips themes
		// of the other kind. It gives null when nothing fits and for UIThemes.NONE.
		assertEquals(UIThemes.DEFAULT_DESKTOP_NAME, UIThemes.getPrioritized(false, UIThemes.getAllDesktopThemes()));
		assertEquals(Name.DESKTOP_DBOOTSTRAP, UIThemes.getPrioritized(false, new Name[] { Name.MOBILE_IOS_7, Name.DESKTOP_DBOOTSTRAP }));
		assertNull(UIThemes.getPrioritized(true, new Name[] { Name.DESKTOP_FLAT }));
		assertNull(UIThemes.getPrioritized(false, UIThemes.NONE));
		for (Name n : UIThemes.getAllMobileThemes())
			assertTrue(n.isMobile);
		// The desktop and mobile lists together have as many entries as the enum.
		assertEquals(Name.values().length, UIThemes.getAllDesktopThemes().length + UIThemes.getAllMobileThemes().length);

		UISchemes.Scheme s = new UISchemes.Scheme(UISchemes.DEFAULT_FAMILY, UISchemes.Mode.DARK);
		// A scheme prints as family name, a slash and mode name; Family.get and Mode.get parse
		// those parts back and give null for unknown or empty text.
		assertEquals(UISchemes.DEFAULT_FAMILY.name + "/dark", s.toString());
		assertEquals(s, new UISchemes.Scheme(UISchemes.Family.get(UISchemes.DEFAULT_FAMILY.name), UISchemes.Mode.get("dark")));
		assertNull(UISchemes.Family.get("nosuch"));
		assertNull(UISchemes.Mode.get(""));
	}
}
