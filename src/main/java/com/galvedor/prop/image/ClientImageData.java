package com.galvedor.prop.image;

/**
 * What a client needs to show an image: its resource, natural size in pixels (0 when unknown) and alternative text.
 */
public class ClientImageData {
	public final int imageWidth, imageHeight;
	public final String alt;
	private final String defaultResource;

	/**
	 * @param defaultResource the reference name of the image file, below the resource prefix of the web server
	 */
	public ClientImageData(String defaultResource, int imageWidth, int imageHeight, String alt) {
		this.defaultResource = defaultResource;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.alt = alt;
	}

	/** @return the resource of the image file */
	public String getDefaultResource() {
		return defaultResource;
	}
}
