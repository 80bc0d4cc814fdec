/*
 * Renders QR codes through BarcodeType's builder and reads them back with the ZXing decoder. It
 * checks that the requested pixel size is kept, that percent-escaped text survives unchanged, and
 * that bad input surfaces as BarcodeException.
 */
package com.galvedor.barcode;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BarcodeTypeTest {

	@Test
	void qrCodeDecodesBackToItsText() throws Exception {
		String link = "iizirundev://ca?addr=192.168.1.10&port=8081&n=%C3%A9";
		BufferedImage image = BarcodeType.QR_CODE.createBuilder().text(link).size(280).asBufferedImage();
		assertEquals(280, image.getWidth());
		assertEquals(280, image.getHeight());
		// getRGB with a scan width of 280 gives one ARGB int per pixel, row by row, which is the
		// layout RGBLuminanceSource expects.
		int[] rgb = image.getRGB(0, 0, 280, 280, null, 0, 280);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(280, 280, rgb)))).getText();
		assertEquals(link, text);
	}

	@Test
	void badSizeAndTooLongTextAreBarcodeExceptions() {
		assertThrows(BarcodeException.class, () -> BarcodeType.QR_CODE.createBuilder().text("x").size(0).asBufferedImage());
		// 8000 characters exceed the capacity of the largest QR symbol.
		assertThrows(BarcodeException.class, () -> BarcodeType.QR_CODE.createBuilder().text("x".repeat(8000)).size(100).asBufferedImage());
	}
}
