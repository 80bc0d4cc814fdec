/*
 * Models a multi-image definition as a property container: it reads its file reference and
 * per-image size, checks them, and presents them in the designer's navigator and tooltip. verify
 * runs the superclass check first, then records errors for a missing file or size, and then lets
 * ImageHelper.verify fill lastVerified. getCNText later reads lastVerified for its size and file
 * name columns. Each instance owns its designer, undo context and verification record, and clone
 * replaces all three so that a copy shares none of them with its source.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.AbstractImageDefinition;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A multi-image definition: one image file ({@code fileName}) holding several images of the same size
 * ({@code width} x {@code height}), each an {@link EditorImageLocation} at its offset; styles and resolutions hold
 * the same locations in other files.
 */
public class EditorImagesDefinition extends AbstractImageDefinition implements IEditorImage, ILastVerified, IPropDesigner, IPropUndoContext {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible so that EditorImagesResolution reads its own size through imageSize with the
	 * same keys.
	 */
	static final Atom WIDTH = Atom.get("width"), HEIGHT = Atom.get("height");
	/**
	 * The child classes this container accepts: locations, styles and resolutions.
	 */
	private static final Class<?>[] possibleChildren = { EditorImageLocation.class, EditorImagesStyle.class, EditorImagesResolution.class };
	private ImageDesignerProp designer = new ImageDesignerProp(this);
	private UndoContext undoContext = new UndoContext();
	/**
	 * Filled during verify and read by getCNText; transient, so it is left out of serialization.
	 */
	private transient LastVerified lastVerified = new LastVerified();

	public EditorImagesDefinition() {
	}

	public EditorImagesDefinition(Atom atom) {
		super(atom);
	}

	/** @return the reference of the image file, or null */
	public AssetReference getAssetReference() {
		return getProp(EditorImageStyle.FILE_NAME, AssetReference.class);
	}

	/** @return the size of each image, null when it is not defined */
	public Size getImageSize() {
		return imageSize(this);
	}

	/** @return the size ({@code width}, {@code height}) a container gives, null unless both are positive */
	static Size imageSize(PropCnr cnr) {
		// A missing width or height counts as 0, so a width of 32 with no height yields null, not
		// a 32 x 0 size.
		int w = cnr.getInt(WIDTH, 0), h = cnr.getInt(HEIGHT, 0);
		return w > 0 && h > 0 ? new Size(w, h) : null;
	}

	@Override
	public LastVerified getLastVerified() {
		return lastVerified;
	}

	@Override
	public boolean verify(PropVerification verification) {
		// When the inherited check fails, nothing more is added and false is returned.
		if (!super.verify(verification))
			return false;
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, EditorImageStyle.FILE_NAME, PropVerificationError.Severity.ERROR, "Image file",
					"Image file must be defined"));
		// The error names WIDTH even when only the height is missing.
		if (getImageSize() == null)
			verification.add(new PropVerificationError(this, WIDTH, PropVerificationError.Severity.ERROR, "Image size",
					"The width and height of the images must be defined"));
		// Runs even with a null reference; whatever it finds about the file is kept in
		// lastVerified for the column texts.
		ImageHelper.verify(getAssetReference(), lastVerified, verification);
		return true;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType() {
		return "Multi-Image Definition";
	}

	@Override
	public String getCNText(int textId) {
		// Without a parent there is no name to show, so no column has text.
		if (getParent() == null)
			return null;
		// Column 0 is the parent's name, 1 the size found by the last verification, and any other
		// column the file name it found.
		return textId == 0 ? getParent().getPropName() : textId == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getCNText(0));
		SingleImageControl control = ImageHelper.addImageTooltipImagePart(main, getAssetReference(), null, null);
		Size size = getImageSize();
		// With a 16 x 16 size and four locations, this reads "16 x 16 pixels per image, 4
		// locations"; with no size defined it starts with "? pixels per image".
		ImageHelper.addImageTooltipBottomPart(this, main, getAssetReference(), null, getCNText(0), (size != null ? size.width + " x " + size.height : "?")
				+ " pixels per image, " + getProps(EditorImageLocation.class).length + " locations", control);
		return main;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public EditorImagesDefinition clone() throws CloneNotSupportedException {
		EditorImagesDefinition clone = (EditorImagesDefinition) super.clone();
		// Each designer is built for one container, so the copy gets its own, along with a fresh
		// undo history and an empty verification record.
		clone.designer = new ImageDesignerProp(clone);
		clone.undoContext = new UndoContext();
		clone.lastVerified = new LastVerified();
		return clone;
	}
}
