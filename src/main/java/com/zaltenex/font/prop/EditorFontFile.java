/*
 * Presents one font file of a font face in the designer: its navigator icon, type and text, its
 * tooltip and its verification. The text is the asset reference name. The tooltip lists the file
 * and its format. Verification requires a reference and warns when the format is unknown. Each
 * instance owns a FontDesignerProp bound to it, which clone binds anew to the copy.
 */
package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFormat;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * One file of a font face: the asset reference {@code fileName}, shown by its reference name, and the format its
 * extension gives.
 */
public class EditorFontFile extends FontFile implements IEditorFont, IPropDesigner {
	private static final long serialVersionUID = 1L;
	private static final Atom FILE_NAME = Atom.get("fileName");
	/**
	 * The format row has no property of its own; its text comes from the font file passed as cnr,
	 * and a null format shows as "null".
	 */
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE, TooltipItem.SEPARATOR,
			TooltipItem.newNormal("Asset file", FILE_NAME),
			TooltipItem.newNormal("Format", (String) null, (cnr, prop, value) -> String.valueOf(((FontFile) cnr).getFormat())));
	private FontDesignerProp designer = new FontDesignerProp(this);

	public EditorFontFile() {
	}

	public EditorFontFile(Atom atom) {
		super(atom);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageFontFiles;
	}

	@Override
	public String getCNType() {
		return "Font file";
	}

	/** @return the reference name of the file, else the property's name */
	@Override
	public String getCNText() {
		AssetReference ref = getAssetReference();
		// Falls back to the property name when there is no reference or the reference has no name.
		return ref != null && ref.getReference() != null ? ref.getReference() : getPropName();
	}

	@Override
	public Composite createTooltip(Composite parent) {
		return DesignerProp.createCNToolTipItemList(parent, this, tooltipItems, true);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// When the inherited checks fail, the checks below are skipped.
		if (!super.verify(verification))
			return false;
		// Each finding is added to verification, yet the method still returns true. For example, a
		// file ending in .bin gets a warning.
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, FILE_NAME, PropVerificationError.Severity.ERROR, "Font file", "Font file must be defined"));
		else if (getFormat() == FontFormat.UNDEFINED)
			verification.add(new PropVerificationError(this, FILE_NAME, PropVerificationError.Severity.WARNING, "Font file",
					"Unknown font format: the file name must end with .ttf, .otf, .woff, .woff2, .eot or .svg"));
		return true;
	}

	@Override
	public FontDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorFontFile clone() throws CloneNotSupportedException {
		EditorFontFile clone = (EditorFontFile) super.clone();
		// The copy gets its own designer, so the designer presents the copy rather than this file.
		clone.designer = new FontDesignerProp(clone);
		return clone;
	}
}
