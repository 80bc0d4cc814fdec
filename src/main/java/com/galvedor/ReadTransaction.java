package com.galvedor;

import java.nio.charset.StandardCharsets;

/**
 * Reads the values of a received transaction in the order they were written. The byte layout is
 * described in {@link SendTransaction}. Reading past the end throws an
 * {@link IllegalStateException}.
 */
public class ReadTransaction {

	private final byte[] data;
	private final int end;
	private int pos;

	/** A transaction of all bytes of the array. */
	public ReadTransaction(byte[] data) {
		this.data = data;
		this.end = data.length;
	}

	private void need(int n) {
		if (n < 0 || pos + n > end)
			throw new IllegalStateException("Transaction too short: " + n + " byte(s) needed at " + pos + " of " + end);
	}

	/** Reads one byte, 0 to 255. */
	public int readByte() {
		need(1);
		return data[pos++] & 0xFF;
	}

	/** Reads an unsigned. */
	public int readUnsigned() {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			int b = readByte();
			if (shift == 28 && (b & 0xF8) != 0)
				throw new IllegalStateException("Unsigned too large at " + (pos - 1));
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
	}

	/** Reads a boolean: any byte other than 0 is true. */
	public boolean readBoolean() {
		return readByte() != 0;
	}

	/** Reads a string, which may be null. */
	public String readString() {
		int n = readUnsigned();
		if (n == 0)
			return null;
		need(n - 1);
		String s = new String(data, pos, n - 1, StandardCharsets.UTF_8);
		pos += n - 1;
		return s;
	}

	/** Skips bytes. */
	public void skipBytes(int n) {
		need(n);
		pos += n;
	}

	/** The number of bytes not read yet. */
	public int getRemainingReadSize() {
		return end - pos;
	}
}
