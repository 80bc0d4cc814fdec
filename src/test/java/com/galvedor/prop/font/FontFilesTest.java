/*
 * Checks font face containers: choosing the file format a browser group can load, and building CSS
 * font-face text from the style, weight, range and extra settings. A file's format comes from the
 * extension of its asset reference, with case ignored as 'r.WOFF2' shows. A face picks its best
 * loadable file whatever the order of its children.
 */
package com.galvedor.prop.font;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;

import org.junit.jupiter.api.Test;

class FontFilesTest {
	/**
	 * Each file name becomes a 'module:/fonts/' asset reference in a child named f0, f1 and so on,
	 * under a face that has a name.
	 */
	static FontFiles face(String... files) {
		FontFiles f = new FontFiles(Atom.get("face"));
		f.addProp2(new StringProp(Atom.NAME, "Roboto"));
		for (int i = 0; i < files.length; i++) {
			FontFile file = new FontFile(Atom.get("f" + i));
			file.addProp2(new AssetReference(Atom.get("fileName"), "module:/fonts/" + files[i]));
			f.addProp2(file);
		}
		return f;
	}

	@Test
	void theBrowserGetsTheBestFormatItLoads() {
		FontFiles all = face("r.ttf", "r.eot", "r.WOFF2", "r.woff");
		// ALL prefers WOFF2; MSIE gets WOFF, or EOT when there is no WOFF; ALL takes TrueType over
		// SVG; null comes back when nothing can be loaded or there are no files.
		assertEquals(FontFormat.WOFF2, all.getFontFile(BrowserFontFormat.ALL).getFormat());
		assertEquals(FontFormat.WOFF, all.getFontFile(BrowserFontFormat.MSIE).getFormat());
		assertEquals(FontFormat.EOT, face("r.ttf", "r.eot").getFontFile(BrowserFontFormat.MSIE).getFormat());
		assertEquals(FontFormat.TrueType, face("r.svg", "r.ttf").getFontFile(BrowserFontFormat.ALL).getFormat());
		assertNull(face("r.svg", "r.txt").getFontFile(BrowserFontFormat.MSIE));
		assertNull(face().getFontFile(BrowserFontFormat.ALL));
		FontFile noFile = new FontFile(Atom.get("x"));
		assertEquals(FontFormat.UNDEFINED, noFile.getFormat());
		assertEquals("opentype", face("a.otf").getFontFiles()[0].getFormat().type);
	}

	@Test
	void faceDeclarationStyleWeightAndLocalNames() {
		FontFiles f = face("r.woff");
		// Both settings default to normal; index 1 gives italic and bold, the range is trimmed,
		// and the extra text gets a closing semicolon.
		assertEquals("font-style:normal;font-weight:normal;", f.getFontFaceBaseDeclaration());
		f.setInt("style", 1);
		f.setInt("weight", 1);
		f.setString("range", " U+0000-00FF ");
		f.setString("add", "font-display:swap");
		assertEquals("font-style:italic;font-weight:bold;unicode-range:U+0000-00FF;font-display:swap;", f.getFontFaceBaseDeclaration());
		assertEquals("Bold (700)", f.getDescriptiveFontWeight());
		f.setInt("weight", 99);
		// A weight index outside the known ones falls back to normal.
		assertEquals("normal", f.getFontWeight(), "an unknown index is the default");
		assertNull(f.getLocalNames());
		// Local names are trimmed, blank entries dropped, and the rest joined with commas.
		f.setString("local", " Roboto , ,Roboto Regular ");
		assertEquals("Roboto,Roboto Regular", f.getLocalNames());

		FontFiles g = face("r.ttf");
		g.setInt("style", 1);
		f.setInt("style", 1);
		f.setInt("weight", 0);
		// The identification depends on style and weight only, not on the range, extra text or
		// files.
		assertEquals(f.getFontIdentification(), g.getFontIdentification(), "range and files do not make another face");
		g.setInt("weight", 2);
		assertNotEquals(f.getFontIdentification(), g.getFontIdentification());
		// Cloning copies the file children as well.
		assertNotSame(f.getFontFiles()[0], f.clone().getFontFiles()[0]);

		FontFaces faces = new FontFaces(Atom.get("faces"));
		faces.addProp2(f);
		// g is renamed before it joins faces, since both were built with the name 'face'; the
		// faces come back in the order they were added.
		g.renameProp2(Atom.get("italic"));
		faces.addProp2(g);
		assertArrayEquals(new FontFiles[] { f, g }, faces.getFontFiles());
	}
}
