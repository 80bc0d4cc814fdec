package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A resolution of a single-image definition: the image file ({@code fileName}) for displays of the pixel ratio
 * given by its {@code resolution} property, e.g. "2x".
 */
public class EditorImageResolution extends PropCnr implements IEditorImage, IPropDesigner {
	private static final long serialVersionUID = 1L;
	static final Atom RESOLUTION = Atom.get("resolution");
	/** A pixel ratio as CSS writes it: a positive number followed by "x". */
	static final Pattern RESOLUTION_PATTERN = Pattern.compile("\\d+(\\.\\d+)?x");
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	public EditorImageResolution() {
	}

	public EditorImageResolution(Atom atom) {
		super(atom);
	}

	/** @return the reference of the image file, or null */
	public AssetReference getAssetReference() {
		return getProp(EditorImageStyle.FILE_NAME, AssetReference.class);
	}

	/** Adds an error unless the {@code resolution} property of the container is a pixel ratio such as "2x". */
	static void verifyResolution(PropCnr cnr, PropVerification verification) {
		String r = cnr.getString(RESOLUTION);
		if (r == null || !RESOLUTION_PATTERN.matcher(r.trim()).matches())
			verification.add(new PropVerificationError(cnr, RESOLUTION, PropVerificationError.Severity.ERROR, "Resolution",
					"The resolution must be a pixel ratio such as \"2x\" or \"1.5x\""));
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, EditorImageStyle.FILE_NAME, PropVerificationError.Severity.ERROR, "Image file",
					"Image file must be defined"));
		verifyResolution(this, verification);
		return true;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType() {
		return "Image Resolution";
	}

	@Override
	public String getCNText(int textId) {
		return textId == 0 ? getPropName() : textId == 1 ? getString(RESOLUTION) : null;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getPropName());
		SingleImageControl control = ImageHelper.addImageTooltipImagePart(main, getAssetReference(), null, null);
		ImageHelper.addImageTooltipBottomPart(this, main, getAssetReference(), null, getPropName(), "Resolution: " + getString(RESOLUTION), control);
		return main;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorImageResolution clone() throws CloneNotSupportedException {
		EditorImageResolution clone = (EditorImageResolution) super.clone();
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}
}
