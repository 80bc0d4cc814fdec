package com.galvedor.prop.image;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.font.FontFiles;

import org.w3c.dom.Element;

/**
 * A set of icons ({@link FontIconDefinition}) drawn with a font: the font files ({@link Atom#INPUT}) and the CSS of all
 * icons ({@code $default}).
 */
public class FontIconsDefinition extends AbstractImageDefinition {
	private static final long serialVersionUID = 1L;
	/** The font files. */
	protected FontFiles fontFiles;

	public FontIconsDefinition() {
		fontFiles = (FontFiles) maybeAddProp(createFontFiles());
	}

	public FontIconsDefinition(Atom atom) {
		super(atom);
		fontFiles = (FontFiles) maybeAddProp(createFontFiles());
	}

	/** @return new, empty font files */
	protected FontFiles createFontFiles() {
		return new FontFiles(Atom.INPUT);
	}

	/** @return the font files */
	public FontFiles getFontFiles() {
		return fontFiles;
	}

	@Override
	public void initializeProp(Element element) throws PropException {
		super.initializeProp(element);
		fontFiles = (FontFiles) getProp(Atom.INPUT, FontFiles.class);
	}

	@Override
	public FontIconsDefinition clone() throws CloneNotSupportedException {
		FontIconsDefinition c = (FontIconsDefinition) super.clone();
		c.fontFiles = (FontFiles) c.getProp(Atom.INPUT, FontFiles.class);
		return c;
	}
}
