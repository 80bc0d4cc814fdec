/*
 * Checks the byte layout shared by SendTransaction and ReadTransaction: values appended in one
 * order come back in the same order, one sender's bytes can be appended to another's, and short or
 * malformed input fails with IllegalStateException instead of yielding partial values.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransactionTest {

	@Test
	void everyValueKindRoundTrips() {
		SendTransaction st = new SendTransaction();
		st.appendByte(255);
		// These values cross the one-byte limit of the variable-length form: 127 fits one byte,
		// 128 and 300 need two, and Integer.MAX_VALUE takes the longest encoding.
		for (int u : new int[] { 0, 127, 128, 300, Integer.MAX_VALUE })
			st.appendUnsigned(u);
		st.appendBoolean(true);
		st.appendBoolean(false);
		st.appendString("h\u00e9 \u20ac");
		st.appendString("");
		st.appendString(null);
		SendTransaction prefixed = new SendTransaction();
		prefixed.appendByte(0);
		// The bytes of st follow the leading 0, so reading starts with that 0 and only then
		// reaches st's own 255.
		prefixed.append(st);

		ReadTransaction rt = new ReadTransaction(prefixed.toByteArray());
		assertEquals(0, rt.readByte());
		assertEquals(255, rt.readByte());
		for (int u : new int[] { 0, 127, 128, 300, Integer.MAX_VALUE })
			assertEquals(u, rt.readUnsigned());
		assertTrue(rt.readBoolean());
		assertFalse(rt.readBoolean());
		assertEquals("h\u00e9 \u20ac", rt.readString());
		assertEquals("", rt.readString());
		assertNull(rt.readString());
		// Nothing left over proves that each read consumed exactly its own bytes.
		assertEquals(0, rt.getRemainingReadSize());
	}

	@Test
	void layoutIsTheDocumentedOne() {
		SendTransaction st = new SendTransaction();
		st.appendUnsigned(300);
		st.appendString("h\u00e9");
		// 300 becomes 0xAC 0x02: its low seven bits 0x2C with the high bit set to mark a following
		// byte, then 300 >> 7 = 2. The string prefix 4 stands before three UTF-8 bytes, one more
		// than their count.
		assertArrayEquals(new byte[] { (byte) 0xAC, 0x02, 0x04, 0x68, (byte) 0xC3, (byte) 0xA9 }, st.toByteArray());
	}

	@Test
	void shortOrBadDataIsRejected() {
		ReadTransaction rt = new ReadTransaction(new byte[] { 5, 'a', 'b', 1 });
		rt.skipBytes(1);
		assertEquals(3, rt.getRemainingReadSize());
		// Three bytes remain, so skipping four must fail rather than stop at the end.
		assertThrows(IllegalStateException.class, () -> rt.skipBytes(4));
		assertThrows(IllegalStateException.class, () -> new ReadTransaction(new byte[] { 9, 'x' }).readString());
		// 0x80 sets the continuation bit, but no byte follows it.
		assertThrows(IllegalStateException.class, () -> new ReadTransaction(new byte[] { (byte) 0x80 }).readUnsigned());
		assertThrows(IllegalArgumentException.class, () -> new SendTransaction().appendUnsigned(-1));
	}
}
