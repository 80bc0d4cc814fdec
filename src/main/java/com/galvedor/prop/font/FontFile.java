package com.galvedor.prop.font;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * One file of a font: the asset reference {@code fileName}; its format follows from the file name.
 */
public class FontFile extends PropCnr {
	private static final long serialVersionUID = 1L;
	static final Atom FILE_NAME = Atom.get("fileName");

	public FontFile() {
	}

	public FontFile(Atom atom) {
		super(atom);
	}

	/** @return the asset reference of the file, or null */
	public AssetReference getAssetReference() {
		return (AssetReference) getProp(FILE_NAME, AssetReference.class);
	}

	/** @return the format by the extension of the referenced file, {@link FontFormat#UNDEFINED} without reference */
	public FontFormat getFormat() {
		AssetReference a = getAssetReference();
		return FontFormat.fromFileName(a != null ? a.getReference() : null);
	}
}
