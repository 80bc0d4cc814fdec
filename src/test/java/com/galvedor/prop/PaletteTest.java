/*
 * Tests palette colours, starting with resolving a PaletteColor for the light or dark scheme.
 * Resolution goes through the colour's own values, colour references and a base palette read from
 * a theme sheet. It also covers writing the resolved colours as CSS custom properties and
 * installing the base palette from a web root. Finally it checks that colour references are
 * rewritten when a colour or folder is renamed. A failed resolution returns an unresolved Result
 * with a detail instead of throwing.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaletteTest {
	/**
	 * Files a new PaletteColor under the folder by name, then adds one value per scheme.
	 */
	static PaletteColor color(PropCnr folder, String name, GProp<?>... values) {
		PaletteColor c = new PaletteColor(Atom.DATA_CONTAINER);
		ReferencesTest.file(folder, name, c);
		for (GProp<?> v : values)
			c.addProp2(v);
		return c;
	}

	/**
	 * An opaque literal for one scheme: the false flag means no alpha, so 0xFF0000 resolves to
	 * 0xFFFF0000.
	 */
	static ColorProp lit(String scheme, int rgb) {
		return new ColorProp(Atom.get(scheme), new GColor(rgb, false));
	}

	/**
	 * Two families. Flat has light roles, a dark override of primary, and accent defined as
	 * var(--primary); round has only primary.
	 */
	static final String SHEET = "/* themes */ .iz-family-flat { --primary: #336699; --bg: #fff; --accent: var(--primary); }\n"
			+ ".iz-family-flat.iz-dark { --primary: rgba(0, 0, 255, 0.5); }\n.iz-family-round { --primary: #010203; }";

	@Test
	void resolvesLightAndDarkWithFallbacksReferencesAndCycles() {
		// The flat family serves as the base palette, whose roles answer for colours that leave a
		// scheme undefined.
		PropCnr base = ThemeSheetPalette.parse(SHEET, "flat");
		PropCnr root = new PropCnr(Atom.get("module")), style = new PropCnr(Atom.get("style"));
		root.addProp2(style);
		PaletteColor brand = color(style, "brand", lit("light", 0xFF0000), lit("dark", 0x800000));
		PaletteColor link = color(style, "link", new ColorReference(Atom.get("light"), "style/brand"));
		PaletteColor primary = color(style, "primary");
		PaletteColor accent = color(style, "accent", new ColorProp(Atom.get("light"), GColor.ofRef("accent")));
		PaletteColor loop = color(style, "loop", new ColorReference(Atom.get("light"), "style/loop2"));
		// loop and loop2 point at each other, forming the cycle resolved below.
		color(style, "loop2", new ColorProp(Atom.get("light"), GColor.ofRef("style/loop")));

		assertEquals(0xFFFF0000, ColorResolver.resolveEntry(brand, "light", null, base).getColor().getColor());
		assertEquals(0xFF800000, ColorResolver.resolveEntry(brand, "dark", null, base).getColor().getColor());
		// link defines only light, as a reference to style/brand, so dark follows that reference
		// to brand's dark value 0x800000.
		assertEquals(0xFF800000, ColorResolver.resolveEntry(link, "dark", null, base).getColor().getColor(), "dark undefined follows light's reference");
		assertEquals(0xFF336699, ColorResolver.resolveEntry(primary, "light", null, base).getColor().getColor(), "undefined: base role of the same name");
		// rgba(0, 0, 255, 0.5): alpha 0.5 × 255 = 127.5 becomes 0x80, giving 0x800000FF.
		assertEquals(0x800000FF, ColorResolver.resolveEntry(primary, "dark", null, base).getColor().getColor());
		assertEquals(0xFF336699, ColorResolver.resolveEntry(accent, "light", null, base).getColor().getColor(), "%accent: base accent -> primary");
		// Following loop to loop2 and back to loop is detected instead of recursing, and the
		// result carries UNRESOLVED.
		ColorResolver.Result cycle = ColorResolver.resolveEntry(loop, "light", null, base);
		assertFalse(cycle.isResolved());
		assertTrue(cycle.getDetail().startsWith("circular reference"));
		assertSame(GColor.UNRESOLVED, cycle.getColor());
		assertFalse(ColorResolver.resolve(root, "style/none", "light", null, base).isResolved());
		// round has no dark rule and no base is given, so dark falls back to its only primary,
		// #010203.
		assertEquals(0xFF010203, ColorResolver.resolveEntry((PaletteColor) ThemeSheetPalette.parse(SHEET, "round").getProp("primary"), "dark", null, null)
				.getColor().getColor());
		// An unknown family name gives null rather than an empty palette.
		assertNull(ThemeSheetPalette.parse(SHEET, "none"));

		// Light values go into a :root block and dark ones into .iz-dark, each named
		// --folder-name. The looping colour has no value and is left out.
		String css = AppPaletteCSS.createCSS(List.of(root), base);
		assertTrue(css.contains(":root{") && css.contains("--style-brand:#ff0000;") && css.contains("--style-link:#ff0000;"));
		assertTrue(css.contains(".iz-dark{") && css.contains("--style-brand:#800000;") && !css.contains("--style-loop:"));
		// The leading slash is dropped, a slash becomes a hyphen and a dot an underscore.
		assertEquals("--style-a_b", ColorSlug.property("/style/a.b"));
	}

	@Test
	void installsTheDefaultFamilyElseTheFirstOfTheSheet(@TempDir Path dir) throws Exception {
		// The sheet is written at the relative path ThemeSheetPalette.SHEET under the web root.
		File sheet = dir.resolve(ThemeSheetPalette.SHEET).toFile();
		sheet.getParentFile().mkdirs();
		Files.writeString(sheet.toPath(), SHEET);
		// Without a standard family, the first family of the sheet, flat, is installed.
		assertTrue(ThemeSheetPalette.installFromWebRoot(dir.toString()));
		assertEquals("flat", ColorResolver.getBasePalette().getPropName());
		Files.writeString(sheet.toPath(), SHEET + ".iz-family-standard { --primary: #000; }");
		assertTrue(ThemeSheetPalette.installFromWebRoot(dir.toString()));
		// Once the sheet has a standard family, that family wins over the first one.
		assertEquals("standard", ColorResolver.getBasePalette().getPropName());
		assertNotNull(ThemeSheetPalette.readFamily(sheet, "round"));
		// A web root without the sheet installs nothing and gives false.
		assertFalse(ThemeSheetPalette.installFromWebRoot(dir.resolve("nothing").toString()));
	}

	@Test
	void refactorRewritesColorReferencesOfARenamedColorOrFolder() throws Exception {
		PropCnr root = new PropCnr(Atom.get("module")), style = new PropCnr(Atom.get("style")), panel = new PropCnr(Atom.get("panel"));
		root.addProp(style);
		root.addProp(panel);
		PaletteColor brand = color(style, "brand", lit("light", 0xFF0000));
		color(style, "brandX", lit("light", 0x00FF00));
		PaletteColor link = color(style, "link", new ColorReference(Atom.get("light"), "style/brand"));
		Palette palette = new Palette(Atom.get("pal"));
		root.addProp(palette);
		// The palette entry refers to brand by its reference name, and after the rename it must
		// still find brand.
		palette.addProp(new ColorReference(palette.createUniqueAtom("brand"), brand.getReferencePropName()));
		ColorProp fg = new ColorProp(Atom.get("fg"), GColor.ofRef("/style/brand")), other = new ColorProp(Atom.get("bg"), GColor.ofRef("style/brandX"));
		panel.addProp(fg);
		panel.addProp(other);
		panel.addProp(new ColorProp(Atom.get("ext"), GColor.ofRef("demo:/style/brand")));
		assertTrue(palette.contains(brand));

		// The colour's name is held by its parent, which is renamed first; rename then only
		// rewrites the references to match.
		brand.getParent().renameProp(Atom.get("primary"));
		// Three references change. style/brandX shares the prefix but is a different name, so it
		// stays.
		assertEquals(3, ColorRefRefactor.rename(List.of(root), "style/brand", "style/primary").size());
		assertEquals("style/primary", ((ColorReference) link.getSchemeValue("light")).getReference());
		assertEquals("%/style/primary", fg.getColor().getString());
		assertEquals("%style/brandX", other.getColor().getString());
		assertEquals("%demo:/style/brand", panel.getString("ext"), "a colour of another module is left alone");
		assertTrue(palette.contains(brand));

		style.renameProp(Atom.get("colors"));
		assertEquals(4, ColorRefRefactor.rename(List.of(root), "style", "colors").size(), "a renamed folder rewrites the colours below it");
		// The leading slash of an absolute reference is kept through the rename.
		assertEquals("%/colors/primary", fg.getColor().getString());
		assertEquals("%colors/brandX", other.getColor().getString());
		// A path that no reference uses changes nothing and returns an empty list.
		assertTrue(ColorRefRefactor.rename(List.of(root), "x", "y").isEmpty());
	}
}
