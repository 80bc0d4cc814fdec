/*
 * Checks image props against real files in a JUnit temporary folder. An ImageDefinition builds its
 * client data from the PNG that its AssetReference names. ImageLocation and the font icon props
 * give positions, state CSS and their own font-file children after a clone. SVGInfo reads size and
 * markup from SVG files. Each test builds its own tree, and the temporary directory is the only
 * state they share.
 */
package com.galvedor.prop.image;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Position;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.font.FontFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageDefinitionTest {
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards; the module root gets its
	 * URI so that references by file name reach the files written here.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes a blank w-by-h RGB PNG named name into dir, adds an entry for it to folder and
	 * returns that entry; the entry is a container whose isPropFile is true.
	 */
	PropCnr file(PropCnr folder, String name, int w, int h) throws Exception {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(name).toFile());
		PropCnr f = new PropCnr(Atom.get(name)) {
			@Override
			public boolean isPropFile() {
				return true;
			}
		};
		folder.addProp2(f);
		return f;
	}

	@Test
	void clientImageDataFollowsTheImageFile() throws Exception {
		FolderURIPropCnr root = new FolderURIPropCnr(Atom.get("module"), dir.toUri());
		file(root, "a.png", 30, 20);
		file(root, "b.png", 7, 5);
		ImageDefinition img = new ImageDefinition(Atom.get("logo"));
		root.addProp(img);
		// With no reference child there is no client data, and verification reports an error.
		assertNull(img.getClientImageData(), "no image file");
		PropVerification v = new PropVerification(null);
		assertEquals(IPropErrorItem.ERROR, v.verify(img));

		AssetReference ref = new AssetReference(Atom.get("fileName"), "a.png");
		img.addProp(ref);
		img.addProp(new StringProp(Atom.DESCR, "Logo"));
		// Width and height come from the decoded PNG; with no alt prop the alt text falls back to
		// the description.
		ClientImageData d = img.getClientImageData();
		assertEquals("a.png", d.getDefaultResource());
		assertEquals(30, d.imageWidth);
		assertEquals(20, d.imageHeight);
		assertEquals("Logo", d.alt);
		assertEquals(0, v.verify(img));
		// A second call with no change in between returns the same instance.
		assertSame(d, img.getClientImageData());
		// Pointing the reference at b.png makes the next call report that file's width of 7.
		ref.setPropValue(new ReferenceString("b.png"));
		d = img.getClientImageData();
		assertEquals(7, d.imageWidth);
		// An explicit alt prop wins over the description; a reference to an absent file still
		// yields data, with width 0.
		img.addProp(new StringProp(Atom.get("alt"), "Company"));
		ref.setPropValue(new ReferenceString("missing.png"));
		d = img.getClientImageData();
		assertEquals(0, d.imageWidth, "size unknown");
		assertEquals("Company", d.alt);
	}

	@Test
	void locationIconStatesAndIconFonts() throws Exception {
		ImageLocation loc = new ImageLocation(Atom.get("loc"));
		loc.addProp(new IntProp(Atom.get("xo"), 4));
		// The location stays null until both xo and yo exist.
		assertNull(loc.getLocation());
		loc.addProp(new IntProp(Atom.get("yo"), 8));
		assertEquals(new Position(4, 8), loc.getLocation());

		FontIconDefinition icon = new FontIconDefinition(Atom.get("home"));
		// State CSS is indexed like IImageStyle.TYPES; the test expects $hover at index 1 and an
		// empty string, not null, for states that are unset.
		icon.setString("$hover", "color:red");
		String[] css = icon.getStatesCSS();
		assertEquals(IImageStyle.TYPES.length, css.length);
		assertTrue(css.length >= 8);
		assertEquals("color:red", css[1]);
		assertEquals("", css[0]);
		assertFalse(icon.isHorizontallyFlippedRTL());
		icon.setBool("rtlFlip", true);
		assertTrue(icon.isHorizontallyFlippedRTL());

		FontIconsDefinition icons = new FontIconsDefinition(Atom.get("icons"));
		// getFontFiles returns the child stored under Atom.INPUT; the clone holds its own
		// FontFiles, which it returns by both routes.
		FontFiles files = icons.getFontFiles();
		assertSame(files, icons.getProp(Atom.INPUT));
		FontIconsDefinition copy = icons.clone();
		assertSame(copy.getProp(Atom.INPUT), copy.getFontFiles());
		assertNotSame(files, copy.getFontFiles());
	}

	@Test
	void svgSizeScaleAndMarkup() throws Exception {
		File a = dir.resolve("a.svg").toFile(), b = dir.resolve("b.svg").toFile(), c = dir.resolve("c.svg").toFile();
		// a.svg gives width 72pt and a percentage height with a view box of 80 by 40. At 4/3 px
		// per pt the width is 96; the relative height is taken from the view box height, 40.
		Files.writeString(a.toPath(), "<?xml version='1.0'?><svg xmlns='http://www.w3.org/2000/svg' width='72pt' height='50%' viewBox='0 0 80 40'><rect width='5' height='5'/></svg>");
		Files.writeString(b.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='20'/>");
		Files.writeString(c.toPath(), "<html/>");
		SVGInfo s = SVGInfo.fromDefinition(a);
		assertEquals(96, s.getWidth(), 1e-9);
		assertEquals(40, s.getHeight(), "a relative height comes from the view box");
		// setScale fixes the width and height attributes of the HTML markup, here 48 by 20, and
		// the child elements such as the rect are kept.
		s.setScale(48, 20);
		String html = s.getSVGForHTML();
		assertTrue(html.startsWith("<svg") && html.contains("width=\"48\"") && html.contains("height=\"20\"") && html.contains("<rect"), html);
		// b.svg has no view box, so one is built from its width and height.
		assertTrue(SVGInfo.fromDefinition(b).getSVGForHTML().contains("viewBox=\"0 0 10 20\""));
		// A root element other than svg and a file that does not exist both give null instead of
		// an exception.
		assertNull(SVGInfo.fromDefinition(c));
		assertNull(SVGInfo.fromDefinition(dir.resolve("none.svg").toFile()));
	}
}
