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
import com.galvedor.prop.image.IImageStyle;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A style of a single-image definition: the image file ({@code fileName}) shown in the states named by its
 * {@code style} property (names of {@link IImageStyle#TYPES}, separated by spaces or commas).
 */
public class EditorImageStyle extends PropCnr implements IEditorImage, IPropDesigner {
	private static final long serialVersionUID = 1L;
	static final Atom FILE_NAME = Atom.get("fileName");
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	public EditorImageStyle() {
	}

	public EditorImageStyle(Atom atom) {
		super(atom);
	}

	/** @return the reference of the image file, or null */
	public AssetReference getAssetReference() {
		return getProp(FILE_NAME, AssetReference.class);
	}

	/** @return the states of the style, as it compares with others: lower case, sorted, separated by one space */
	public String getStyleString() {
		return styleString(this);
	}

	/** @return the state names of the {@code style} property of a style container, lower case, sorted, separated by one space */
	static String styleString(PropCnr style) {
		String s = style.getString(Atom.STYLE);
		TreeSet<String> states = new TreeSet<>();
		if (s != null)
			for (String state : s.toLowerCase(Locale.ROOT).split("[\\s,]+"))
				if (!state.isEmpty())
					states.add(state);
		return String.join(" ", states);
	}

	/** Adds a warning for each state name of the style that is not one of {@link IImageStyle#TYPES}. */
	static void verifyStyle(PropCnr style, PropVerification verification) {
		List<String> types = Arrays.asList(IImageStyle.TYPES);
		String s = styleString(style);
		if (s.isEmpty())
			verification.add(new PropVerificationError(style, Atom.STYLE, PropVerificationError.Severity.ERROR, "Image style", "The states of the style must be defined"));
		else
			for (String state : s.split(" "))
				if (!types.contains(state))
					verification.add(new PropVerificationError(style, Atom.STYLE, PropVerificationError.Severity.WARNING, "Image style",
							"Unknown state '" + state + "', expected one of " + String.join(", ", IImageStyle.TYPES)));
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, FILE_NAME, PropVerificationError.Severity.ERROR, "Image file", "Image file must be defined"));
		verifyStyle(this, verification);
		return true;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType() {
		return "Image Style";
	}

	@Override
	public String getCNText(int textId) {
		return textId == 0 ? getPropName() : textId == 1 ? getStyleString() : null;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), getPropName());
		SingleImageControl control = ImageHelper.addImageTooltipImagePart(main, getAssetReference(), null, null);
		ImageHelper.addImageTooltipBottomPart(this, main, getAssetReference(), null, getPropName(), "States: " + getStyleString(), control);
		return main;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorImageStyle clone() throws CloneNotSupportedException {
		EditorImageStyle clone = (EditorImageStyle) super.clone();
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}
}
