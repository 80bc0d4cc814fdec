package com.galvedor.prop.image;

/**
 * A property an image of a text can refer to (an image definition).
 */
public interface IImageTarget {
	/** @return what a client needs to show the image, or null when it has no image file */
	ClientImageData getClientImageData();
}
