/*
 * Checks parsing and formatting of GColor and GUnit values, including references, inherit and
 * rejected input.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GValueTest {
	@Test
	void colorsParseAndFormat() {
		assertEquals("#FF8000", new GColor(0xFF8000, false).getString());
		// The int is ARGB, but the string puts alpha last: 0x80FF8000 prints as #FF800080.
		assertEquals("#FF800080", new GColor(0x80FF8000, true).getString());
		assertEquals(new GColor(0x80FF8000, true), GColor.parse("#FF800080"));
		// Alpha 0x80 is 128 / 255 = 0.50196, written with three decimals.
		assertEquals("rgba(255,128,0,0.502)", GColor.parse("#FF800080").getCSSValue());
		assertEquals("#ff8000", GColor.parse("#ff8000").getCSSValue());
		// A string starting with % is kept as written, as a reference, rather than read as hex.
		assertEquals("%a/b", GColor.parse("%a/b").getString());
		assertSame(GColor.INHERIT, GColor.parse("inherit"));
		assertThrows(IllegalArgumentException.class, () -> GColor.parse("red"));
	}

	@Test
	void unitsParseAndConvert() throws Exception {
		assertEquals("12px", GUnit.createGUnit("12").getCSSValue());
		// 1.5em gives 24 pixels, that is 16 per em when no context is passed.
		assertEquals(24.0, GUnit.createGUnit("1.5em").getPixelValue(null, true));
		// A percentage has no pixel value without a base, so NaN comes back.
		assertTrue(Double.isNaN(GUnit.createGUnit("50%").getPixelValue(null, false)));
		assertTrue(GUnit.createGUnit("0").isZero());
		assertThrows(GUnitException.class, () -> GUnit.createGUnit("12furlong"));
		assertThrows(GUnitException.class, () -> GUnit.createGUnit("px"));
	}
}
