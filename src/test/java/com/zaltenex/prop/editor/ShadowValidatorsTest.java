/*
 * Parses box-shadow, drop-shadow and text-shadow texts with three validators. It checks the parts
 * they fill: the inset flag, horizontal and vertical offsets, blur, spread and color. Colors are
 * compared as ARGB ints.
 */
package com.zaltenex.prop.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShadowValidatorsTest {

	@Test
	void boxShadowReadsAllParts() {
		BoxShadowValidator v = new BoxShadowValidator("inset 2px 3px 4px 1px #000");
		assertTrue(v.inset);
		assertEquals("2px", v.horz.getCSSValue());
		assertEquals("3px", v.vert.getCSSValue());
		assertEquals("4px", v.blur.getCSSValue());
		assertEquals("1px", v.spread.getCSSValue());
		assertEquals(0xFF000000, v.color.getColor());
	}

	@Test
	void missingPartsAreNullAndColorMayComeFirst() {
		// Only the first shadow before the comma is read. A color may come first, and parts that
		// are not given stay null.
		BoxShadowValidator v = new BoxShadowValidator("rgba(0, 0, 0, 0.5) 1em -2px, 5px 5px red");
		assertFalse(v.inset);
		assertEquals("1em", v.horz.getCSSValue());
		assertEquals("-2px", v.vert.getCSSValue());
		assertNull(v.blur);
		assertNull(v.spread);
		// Alpha 0.5 becomes 0x80 in the top byte, since 127.5 rounds up to 128.
		assertEquals(0x80000000, v.color.getColor());
		assertEquals(0x80000000, new BoxShadowValidator("1px 1px rgba( 0, 0, 0, 0.5)").color.getColor(), "a space after the parenthesis");
		// A null text leaves every part null.
		BoxShadowValidator empty = new BoxShadowValidator(null);
		assertNull(empty.horz);
		assertNull(empty.color);
	}

	@Test
	void unreadableWordsAreSkippedAndNegativeBlurIsNoBlur() {
		// bogus is skipped, and -4px, read as the blur, gives no blur. #abc expands to 0xFFAABBCC.
		DropShadowValidator v = new DropShadowValidator("2px bogus 3px -4px #abc");
		assertEquals("2px", v.horz.getCSSValue());
		assertEquals("3px", v.vert.getCSSValue());
		assertNull(v.blur);
		assertEquals(0xFFAABBCC, v.color.getColor());
	}

	@Test
	void dropShadowFunctionAndTextShadowNamedColor() {
		// The drop-shadow( ) wrapper is accepted, and an 8-digit hex color carries its alpha last.
		DropShadowValidator d = new DropShadowValidator("drop-shadow(2px 2px 4px #00000080)");
		assertEquals("4px", d.blur.getCSSValue());
		assertEquals(0x80000000, d.color.getColor());
		TextShadowValidator t = new TextShadowValidator("1px 1px 2px red");
		assertEquals("2px", t.blur.getCSSValue());
		assertEquals(0xFFFF0000, t.color.getColor());
		// A var() color is kept as a reference rather than resolved to a value.
		assertTrue(new TextShadowValidator("1px 1px var(--style-brand)").color.isReference());
	}
}
