/*
 * Checks that image sizes are read from PNG and SVG URLs, and the size text built from a
 * verification record. Files are written into a JUnit temporary directory, so each run starts
 * empty.
 */
package com.zaltenex.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageHelperTest {
	@TempDir
	Path dir;

	@Test
	void sizesOfBitmapAndSVGFiles() throws IOException {
		File png = dir.resolve("a.png").toFile();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		assertArrayEquals(new int[] { 30, 20 }, ImageHelper.readSize(png.toURI().toURL()));

		Path svg = Files.writeString(dir.resolve("b.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='10.5' height='7'/>");
		// The SVG width of 10.5 is reported as 11, while the height of 7 stays as it is.
		assertArrayEquals(new int[] { 11, 7 }, ImageHelper.readSize(svg.toUri().toURL()));

		Path junk = Files.writeString(dir.resolve("c.png"), "not an image");
		// A file named .png that holds text is not an image, and the failure surfaces as an
		// IOException.
		assertThrows(IOException.class, () -> ImageHelper.readSize(junk.toUri().toURL()));
	}

	@Test
	void sizeTextOnlyForReadImages() {
		LastVerified lv = new LastVerified();
		lv.width = 30;
		lv.height = 20;
		// Width and height alone are not enough: without success set, no size text is produced.
		assertNull(ImageHelper.getSize(lv));
		lv.success = true;
		assertEquals("30 x 20", ImageHelper.getSize(lv));
	}
}
