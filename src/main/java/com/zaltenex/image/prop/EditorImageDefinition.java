/*
 * Adapts a single-image definition for the editor by supplying its navigator image and text, a
 * designer, an undo context, and the classes an "extends" selection may pick. Its tooltip shows
 * the image and adds previews of the style children whose assets resolve to workspace files.
 * Verification runs the base checks and then ImageHelper's image checks. It then reports each
 * EditorImageStyle child whose style string repeats an earlier one. lastVerified holds the outcome
 * of the last image check, and getCNText reads the size and file name from it.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor single-image definition.
 */
public class EditorImageDefinition extends ImageDefinition implements IEditorImage, ILastVerified, IPropDesigner, IPropUndoContext, IExtendsSelection
{
	/** Designer of this property. */
	private ImageDesignerProp		designer;
	/** Undo context. */
	private UndoContext				undoContext = new UndoContext();
	/** Last verified data. */
	private final LastVerified		lastVerified = new LastVerified();

	/** Possible sub-children. */
	private final Class<?>[]		possibleChildren = new Class<?>[] {EditorImageStyle.class, EditorImageResolution.class};

	/** Classes which can be selected in extends. */
	private static final Class<?>[]	extendsPossibleClasses = new Class<?>[] {EditorImageDefinition.class};

	/**
	 * Constructs a property.
	 */
	public EditorImageDefinition()
	{
		designer = new ImageDesignerProp(this);
	}

	/**
	 * Constructs and parses a property.
	 * @param valuesSource Values source.
	 */
	public EditorImageDefinition(Atom valuesSource)
	{
		super(valuesSource);
		designer = new ImageDesignerProp(this);
	}

	@Override
	public Image getCNImage()
	{
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType()
	{
		return "Single-Image Definition"; //$NON-NLS-1$
	}

	@Override
	public String getCNText(int textId)
	{
		if (getParent() == null)
			return null;
		// Id 0 gives the parent's name, id 1 the size from the last verification, and any other id
		// the verified file name; with no parent the result is null.
		return (textId == 0) ? getParent().getPropName() : //
				(textId == 1) ? ImageHelper.getSize(lastVerified) : //
						lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(Composite parent)
	{
		AssetReference myAssetReference = getAssetReference();
		String myDescription = getCNText(0);
		Composite main = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), myDescription);
		SingleImageControl imageControl = ImageHelper.addImageTooltipImagePart(main, myAssetReference, null, null);
		ImageHelper.addImageTooltipBottomPart(this, main, myAssetReference, null, myDescription, null, imageControl);

		// Add "my" styles images
		ArrayList<AssetReference> styles = new ArrayList<>();
		// Only style children with a valid asset reference that resolves to a file container
		// backed by a workspace file get a preview.
		for (GProp prop : getProps())
		{
			if (prop instanceof EditorImageStyle)
			{
				AssetReference assetRef = ((EditorImageStyle) prop).getAssetReference();
				if ((assetRef != null) && assetRef.isValid())
				{
					FilePropCnr fileProp = (FilePropCnr) assetRef.getFileURIPropCnr();
					if ((fileProp != null) && (fileProp.getIFile() != null))
						styles.add(assetRef);
				}
			}
		}
		// The collected style previews are laid out beneath the main image control.
		ImageHelper.addImageTooltipPreviews(main, styles, null, 0, 0, imageControl);
		return main;
	}

	@Override
	public LastVerified getLastVerified()
	{
		return lastVerified;
	}

	@Override
	public ImageDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}

	@Override
	public EditorImageDefinition clone() throws CloneNotSupportedException
	{
		// The copy gets a fresh designer and undo context so its editing state is separate from
		// the original's.
		EditorImageDefinition clone = (EditorImageDefinition) super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends Image Definition"; //$NON-NLS-1$
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		// The dialog filter uses the same class list that getExtendsPossibleClasses returns, so
		// only EditorImageDefinition entries can be chosen.
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference)
	{
		super.onAssetReferenceChanged(assetReference);
		// Once the base class has taken the new reference, the property is flagged for
		// verification, since the last verified data no longer matches the asset.
		ImageHelper.flagVerification(this);
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// Only a base failure returns false; otherwise the result is true, and problems are
		// recorded in the verification instead.
		if (!super.verify(verification))
			return false;
		ImageHelper.verify(this, verification);

		// HashSet.add returns false on a repeat, so every later style with an already-seen string
		// gets an error; three equal styles produce two errors.
		Set<String> styleStrings = new HashSet<>();
		for (EditorImageStyle prop : getProps(EditorImageStyle.class))
		{
			if (!styleStrings.add(prop.getStyleString()))
			{ // Duplicated style
				verification.add(new PropVerificationError("dup.style", PropVerificationError.Severity.ERROR, "Image style", prop, //$NON-NLS-1$ //$NON-NLS-2$
					"Image Style is a duplicate", //$NON-NLS-1$
						new String[] {"DeleteProperty", "OpenProp"})); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return true;
	}
}
