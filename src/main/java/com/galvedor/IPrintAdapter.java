package com.galvedor;

/**
 * A target for printed text lines.
 */
public interface IPrintAdapter {

	void print(String s);

	void println(String s);

	void println();
}
