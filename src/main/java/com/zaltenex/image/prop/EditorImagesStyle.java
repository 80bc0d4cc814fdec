/*
 * Groups locations under a set of states within the image file of the parent definition or
 * resolution. Its state string and its check reuse the static helpers of EditorImageStyle, so
 * single-image and multi-image styles normalize and check states the same way. It has no file of
 * its own, so its tooltip shows the file of its parent.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A style of a multi-image definition or resolution: the locations, in the image file of its parent, of the images
 * shown in the states named by its {@code style} property (as for {@link EditorImageStyle}).
 */
public class EditorImagesStyle extends PropCnr implements IEditorImage, IPropDesigner {
	private static final long serialVersionUID = 1L;
	/**
	 * Only locations may be added to a style.
	 */
	private static final Class<?>[] possibleChildren = { EditorImageLocation.class };
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	public EditorImagesStyle() {
	}

	public EditorImagesStyle(Atom atom) {
		super(atom);
	}

	/** @return the states of the style, lower case, sorted, separated by one space */
	public String getStyleString() {
		// A style property of "Pressed, hover" gives "hover pressed".
		return EditorImageStyle.styleString(this);
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		// Adds an error when no state is given and a warning for each state that is not a known
		// type.
		EditorImageStyle.verifyStyle(this, verification);
		return true;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageImageLocation;
	}

	@Override
	public String getCNType() {
		return "Multi-Image Style";
	}

	@Override
	public String getCNText(int textId) {
		return textId == 0 ? getPropName() : textId == 1 ? getStyleString() : null;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		PropCnr images = getParent();
		// The file comes from the parent, whether a definition or a resolution; any other parent
		// leaves ref null, so the tooltip has no image file.
		AssetReference ref = images instanceof EditorImagesDefinition d ? d.getAssetReference()
				: images instanceof EditorImagesResolution r ? r.getAssetReference() : null;
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getPropName());
		SingleImageControl control = ImageHelper.addImageTooltipImagePart(main, ref, null, null);
		ImageHelper.addImageTooltipBottomPart(this, main, ref, null, getPropName(),
				"States: " + getStyleString() + ", " + getProps(EditorImageLocation.class).length + " locations", control);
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
	public EditorImagesStyle clone() throws CloneNotSupportedException {
		EditorImagesStyle clone = (EditorImagesStyle) super.clone();
		// The copy needs its own designer bound to it.
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}
}
