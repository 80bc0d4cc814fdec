package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The kinds of barcodes that can be made; {@link #createBuilder()} gives a builder of an image:
 * {@code QR_CODE.createBuilder().text(link).size(280).asBufferedImage()}.
 */
public enum BarcodeType {
	QR_CODE(BarcodeFormat.QR_CODE);

	private final BarcodeFormat format;

	BarcodeType(BarcodeFormat format) {
		this.format = format;
	}

	/** @return a new builder of a code of this type */
	public Builder createBuilder() {
		return new Builder(this);
	}

	/**
	 * Builds the image of a code: black modules on white, with a quiet zone of one module, scaled to the size.
	 */
	public static final class Builder {
		private final BarcodeType type;
		private String text = "";
		private int size = 200;

		Builder(BarcodeType type) {
			this.type = type;
		}

		/** Set the text to encode (UTF-8). */
		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/** Set the width and height of the image in pixels. */
		public Builder size(int size) {
			this.size = size;
			return this;
		}

		/**
		 * @return the image of the code
		 * @throws BarcodeException when the text cannot be encoded or the size is not positive
		 */
		public BufferedImage asBufferedImage() throws BarcodeException {
			if (size <= 0)
				throw new BarcodeException("Invalid barcode size " + size, null);
			BitMatrix m;
			try {
				m = new MultiFormatWriter().encode(text, type.format, size, size,
						Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name(), EncodeHintType.MARGIN, 1));
			} catch (WriterException | IllegalArgumentException e) {
				throw new BarcodeException("Cannot encode the text as " + type + ": " + e.getMessage(), e);
			}
			BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			return image;
		}
	}
}
