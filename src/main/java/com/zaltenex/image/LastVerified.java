package com.zaltenex.image;

/**
 * What the last verification of an image file found: the file's name, its size in pixels, and whether it could be
 * read at all (the size is 0 x 0 otherwise).
 */
public class LastVerified {
	public String fileName;
	public int width;
	public int height;
	public boolean success;
}
