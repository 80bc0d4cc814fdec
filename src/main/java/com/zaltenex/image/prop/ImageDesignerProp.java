package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.swt.IzToolTipImpl;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Designer of the properties of image definition files ({@link IEditorImage}): their icon, type, texts and
 * tooltip come from the property; their rows in a property sheet from the image definition editor's setup.
 */
public class ImageDesignerProp extends DesignerProp {
	/**
	 * @param propertyContainer an {@link IEditorImage}
	 */
	public ImageDesignerProp(PropCnr propertyContainer) {
		super(propertyContainer);
	}

	private IEditorImage image() {
		return (IEditorImage) propertyContainer;
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupImage;
	}

	@Override
	public Image getCNImage(int kernelDesc) {
		return image().getCNImage();
	}

	@Override
	public String getCNText(int providerFlags) {
		String text = image().getCNText(0);
		return text != null ? text : super.getCNText(providerFlags);
	}

	@Override
	public String getCNText(int kernelDesc, int kernelIndex) {
		return image().getCNText(kernelDesc);
	}

	@Override
	public String getCNDescriptionType() {
		return image().getCNType();
	}

	@Override
	public Composite createCNToolTip(Event event, IzToolTipImpl tip, Composite parent) {
		return image().createTooltip(parent);
	}
}
