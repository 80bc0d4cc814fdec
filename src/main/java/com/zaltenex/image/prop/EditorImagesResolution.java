package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A resolution of a multi-image definition: the image file ({@code fileName}) for displays of the pixel ratio of
 * its {@code resolution} property (e.g. "2x"), holding the locations of the definition at their offsets in it;
 * its images have its own size ({@code width}, {@code height}) or else the definition's.
 */
public class EditorImagesResolution extends PropCnr implements IEditorImage, ILastVerified, IPropDesigner {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] possibleChildren = { EditorImageLocation.class, EditorImagesStyle.class };
	private ImageDesignerProp designer = new ImageDesignerProp(this);
	private transient LastVerified lastVerified = new LastVerified();

	public EditorImagesResolution() {
	}

	public EditorImagesResolution(Atom atom) {
		super(atom);
	}

	/** @return the reference of the image file, or null */
	public AssetReference getAssetReference() {
		return getProp(EditorImageStyle.FILE_NAME, AssetReference.class);
	}

	/** @return the size of each image: its own, else the definition's; null when neither is defined */
	public Size getImageSize() {
		Size size = EditorImagesDefinition.imageSize(this);
		return size != null || !(getParent() instanceof EditorImagesDefinition d) ? size : d.getImageSize();
	}

	@Override
	public LastVerified getLastVerified() {
		return lastVerified;
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, EditorImageStyle.FILE_NAME, PropVerificationError.Severity.ERROR, "Image file",
					"Image file must be defined"));
		EditorImageResolution.verifyResolution(this, verification);
		ImageHelper.verify(getAssetReference(), lastVerified, verification);
		return true;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType() {
		return "Multi-Image Resolution";
	}

	@Override
	public String getCNText(int textId) {
		return textId == 0 ? getPropName() : textId == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getPropName());
		SingleImageControl control = ImageHelper.addImageTooltipImagePart(main, getAssetReference(), null, null);
		ImageHelper.addImageTooltipBottomPart(this, main, getAssetReference(), null, getPropName(), "Resolution: " + getString(EditorImageResolution.RESOLUTION), control);
		return main;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public EditorImagesResolution clone() throws CloneNotSupportedException {
		EditorImagesResolution clone = (EditorImagesResolution) super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.lastVerified = new LastVerified();
		return clone;
	}
}
