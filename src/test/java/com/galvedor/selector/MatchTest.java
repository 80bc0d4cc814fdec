/*
 * Checks DeviceMatch, which sorts user-agent strings into device, OS and browser names, and
 * LanguageMatch, which gives descriptions for language codes. The constants are sample user agents
 * from phone, desktop and tablet browsers.
 */
package com.galvedor.selector;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MatchTest {
	static final String IPHONE_SAFARI = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1",
			WINDOWS_EDGE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36 Edg/124.0.0.0",
			ANDROID_CHROME = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
			ANDROID_TABLET = "Mozilla/5.0 (Linux; Android 13; SM-X700) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
			LINUX_FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:125.0) Gecko/20100101 Firefox/125.0";

	@Test
	void deviceMatchRules() {
		// The summary lists the families in the order Device, OS, Browser, and separates several
		// matches in one family with commas.
		assertEquals("Device: Phone, iPhone; OS: iOS; Browser: Safari", DeviceMatch.getSelectorMatch(IPHONE_SAFARI));
		assertEquals("Device: Desktop; OS: Windows; Browser: Edge", DeviceMatch.getSelectorMatch(WINDOWS_EDGE));
		assertEquals("Device: Phone; OS: Android; Browser: Chrome", DeviceMatch.getSelectorMatch(ANDROID_CHROME));
		assertEquals("Device: Tablet; OS: Android; Browser: Chrome", DeviceMatch.getSelectorMatch(ANDROID_TABLET));
		assertEquals("Device: Desktop; OS: Linux; Browser: Firefox", DeviceMatch.getSelectorMatch(LINUX_FIREFOX));
		// A string that matches no rule gives this fixed text.
		assertEquals("No device match", DeviceMatch.getSelectorMatch("curl/8.5.0"));
		// getFamily maps a match name to its family, or to null for an unknown name; the map's
		// keys include names from all three families.
		assertEquals("OS", DeviceMatch.getFamily("Android"));
		assertNull(DeviceMatch.getFamily("Toaster"));
		assertTrue(DeviceMatch.getMap().keySet().containsAll(java.util.List.of("iPhone", "Desktop", "Safari")));
	}

	@Test
	void languageDescriptions() {
		// Two- and three-letter codes and language_country codes get English descriptions; unknown
		// codes, the empty string and null give null.
		assertEquals("Swedish", LanguageMatch.getDescription("sv"));
		assertEquals("English (United States)", LanguageMatch.getDescription("en_US"));
		assertEquals("Swedish", LanguageMatch.getDescription("swe"));
		assertNull(LanguageMatch.getDescription("xx"));
		assertNull(LanguageMatch.getDescription("qqq"));
		assertNull(LanguageMatch.getDescription(""));
		assertNull(LanguageMatch.getDescription(null));
	}
}
