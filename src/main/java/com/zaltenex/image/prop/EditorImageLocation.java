/*
 * Adapts an image location for the editor as an x/y offset of one cell inside a larger image. That
 * image is owned by an images definition or an images resolution, possibly reached through an
 * intermediate images style. The tooltip resolves this owner to get the asset and cell size and
 * marks the rectangle at the offset. Verification requires both xo and yo to exist. When the
 * owner's last verification succeeded, it also checks that the cell fits inside the verified
 * image.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageLocation;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor image location property.
 */
public class EditorImageLocation extends ImageLocation implements IEditorImage, IPropDesigner
{
	/** Designer of this property. */
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	/**
	 * Constructs a property.
	 */
	public EditorImageLocation()
	{
		// Empty
	}

	/**
	 * Constructs and parses a property.
	 * @param valuesSource Values source.
	 */
	public EditorImageLocation(Atom valuesSource)
	{
		super(valuesSource);
	}

	@Override
	public ImageDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EditorImageLocation clone() throws CloneNotSupportedException
	{
		EditorImageLocation clone = (EditorImageLocation) super.clone();
		// The copy gets its own designer bound to itself.
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		return applicationUI.imageImageLocation;
	}

	@Override
	public String getCNType()
	{
		return "Image Location"; //$NON-NLS-1$
	}

	@Override
	public String getCNText(int textId)
	{
		// Only id 0 yields text, the property name; every other id yields an empty string.
		return (textId == 0) ? getPropName() : ""; //$NON-NLS-1$
	}

	@Override
	public Composite createTooltip(Composite parent)
	{
		AssetReference assetRef = null;
		Size size = null;
		// A style parent is skipped to reach its owner; any parent other than a definition or a
		// resolution leaves the asset and size null.
		PropCnr parentImages = getParent();
		if (parentImages instanceof EditorImagesStyle)
			parentImages = parentImages.getParent();
		if (parentImages instanceof EditorImagesDefinition)
		{
			assetRef = ((EditorImagesDefinition) parentImages).getAssetReference();
			size = ((EditorImagesDefinition) parentImages).getImageSize();
		} else if (parentImages instanceof EditorImagesResolution)
		{
			assetRef = ((EditorImagesResolution) parentImages).getAssetReference();
			size = ((EditorImagesResolution) parentImages).getImageSize();
		}

		Rectangle location = null;
		Position pLocation = getLocation();
		// A rectangle is passed only when both the cell size and the offset are known; otherwise
		// the tooltip gets null.
		if ((size != null) && (pLocation != null))
			location = new Rectangle(pLocation.x, pLocation.y, size.width, size.height);

		return ImageHelper.createImageTooltip(this, parent, assetRef, getCNImage(), getCNType(), getCNText(0), location);
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		if (!super.verify(verification))
			return false;

		// Each missing offset is reported separately, and verification continues so that the other
		// offset is still checked.
		IntProp xProp = (IntProp) getProp("xo", IntProp.class); //$NON-NLS-1$
		if (xProp == null)
		{
			verification.add(new PropVerificationError("xo.undef", PropVerificationError.Severity.ERROR, "X offset", this, //$NON-NLS-1$ //$NON-NLS-2$
				"X offset must be defined", new String[0])); //$NON-NLS-1$
		}
		IntProp yProp = (IntProp) getProp("yo", IntProp.class); //$NON-NLS-1$
		if (yProp == null)
		{
			verification.add(new PropVerificationError("yo.undef", PropVerificationError.Severity.ERROR, "Y offset", this, //$NON-NLS-1$ //$NON-NLS-2$
				"Y offset must be defined", new String[0])); //$NON-NLS-1$
		}

		Size size = null;
		LastVerified lastVerified = null;
		PropCnr parentImages = getParent();
		if (parentImages instanceof EditorImagesStyle)
			parentImages = parentImages.getParent();
		if (parentImages instanceof EditorImagesDefinition)
		{
			lastVerified = ((EditorImagesDefinition) parentImages).getLastVerified();
			size = ((EditorImagesDefinition) parentImages).getImageSize();
		} else if (parentImages instanceof EditorImagesResolution)
		{
			lastVerified = ((EditorImagesResolution) parentImages).getLastVerified();
			size = ((EditorImagesResolution) parentImages).getImageSize();
		}

		// The range checks need the image's verified dimensions, so they run only after a
		// successful last verification with a known cell size.
		if ((size != null) && (lastVerified != null) && lastVerified.success)
		{
			if (xProp != null)
			{
				int xValue = xProp.getInt();
				// Valid x runs from 0 to the image width minus the cell width: an image 128 wide
				// with 32-wide cells allows 0 to 96, so 97 is an error.
				if ((xValue < 0) || (xValue > (lastVerified.width - size.width)))
				{
					verification.add(new PropVerificationError("xo.range", PropVerificationError.Severity.ERROR, "X offset", (GProp) xProp, //$NON-NLS-1$ //$NON-NLS-2$
						"X offset range is outside image horizontally", new String[0])); //$NON-NLS-1$
				}
			}
			if (yProp != null)
			{
				int yValue = yProp.getInt();
				if ((yValue < 0) || (yValue > (lastVerified.height - size.height)))
				{
					verification.add(new PropVerificationError("yo.range", PropVerificationError.Severity.ERROR, "Y offset", (GProp) yProp, //$NON-NLS-1$ //$NON-NLS-2$
						"Y offset range is outside image vertically", new String[0])); //$NON-NLS-1$
				}
			}
		}

		// Returns true even when errors were added, leaving the outcome to the recorded
		// verification entries.
		return true;
	}
}
