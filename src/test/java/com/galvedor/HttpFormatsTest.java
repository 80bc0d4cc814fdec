/*
 * Checks how query strings are split and percent-decoded, and how dates are formatted for HTTP
 * headers.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpFormatsTest {

	@Test
	void queryIsSplitAndDecoded() throws Exception {
		Map<String, String> m = URIParamsTokenizer.tokenizeQuery("panel=a%2Fb+c&local=true&&flag&panel=x%C3%A9");
		assertEquals(List.of("panel", "local", "flag"), List.copyOf(m.keySet()));
		assertEquals("x\u00e9", m.get("panel"));
		assertEquals("true", m.get("local"));
		assertEquals("", m.get("flag"));
		assertTrue(URIParamsTokenizer.tokenizeQuery(null).isEmpty());
		// An invalid percent escape throws an exception instead of passing through as text.
		assertThrows(UnsupportedEncodingException.class, () -> URIParamsTokenizer.tokenizeQuery("a=%G1"));
	}

	@Test
	void httpDateIsUtcWithTwoDigitDay() {
		// The day is zero-padded, and the time is given in GMT whatever the local time zone.
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", RFCDate.getCurrentUTC(new Date(0)));
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", RFCDate.getCurrentUTC(new Date(784111777000L)));
	}
}
