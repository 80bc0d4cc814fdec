package com.galvedor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds a transaction: the bytes sent from the designer to a web client or back, read with
 * {@link ReadTransaction}. A transaction is a sequence of values without separators; the first
 * value is usually a one-byte transaction code. The values:
 * <ul>
 * <li><b>byte</b>: one byte, 0 to 255.</li>
 * <li><b>unsigned</b>: an int of 0 or more in 7-bit groups, lowest group first; each byte holds a
 * group in bits 0-6 and has bit 7 set when another byte follows (e.g. 300 is {@code AC 02}).</li>
 * <li><b>boolean</b>: one byte, 1 for true and 0 for false.</li>
 * <li><b>string</b>: an unsigned of the UTF-8 byte count plus one (0 for null), then the UTF-8
 * bytes (e.g. "h\u00e9" is {@code 04 68 C3 A9}).</li>
 * </ul>
 */
public class SendTransaction {

	private byte[] data = new byte[64];
	private int size;

	private void ensure(int more) {
		if (size + more > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, size + more));
	}

	/** Appends one byte (the low 8 bits of the value). */
	public void appendByte(int b) {
		ensure(1);
		data[size++] = (byte) b;
	}

	/**
	 * Appends an unsigned.
	 *
	 * @throws IllegalArgumentException for a negative value
	 */
	public void appendUnsigned(int value) {
		if (value < 0)
			throw new IllegalArgumentException("Negative unsigned " + value);
		while (value > 0x7F) {
			appendByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		appendByte(value);
	}

	/** Appends a boolean. */
	public void appendBoolean(boolean b) {
		appendByte(b ? 1 : 0);
	}

	/** Appends a string, which may be null. */
	public void appendString(String s) {
		if (s == null) {
			appendUnsigned(0);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		appendUnsigned(b.length + 1);
		ensure(b.length);
		System.arraycopy(b, 0, data, size, b.length);
		size += b.length;
	}

	/** Appends all bytes of another transaction. */
	public void append(SendTransaction t) {
		ensure(t.size);
		System.arraycopy(t.data, 0, data, size, t.size);
		size += t.size;
	}

	/** The number of bytes written so far. */
	public int size() {
		return size;
	}

	/** A copy of the bytes written so far. */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, size);
	}
}
