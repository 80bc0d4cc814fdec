package com.zaltenex.font.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.swt.IzToolTipImpl;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Designer of the properties of font faces files ({@link IEditorFont}): their icon, type, text and tooltip come
 * from the property; their rows in a property sheet from the font setup.
 */
public class FontDesignerProp extends DesignerProp {
	/**
	 * @param propertyContainer an {@link IEditorFont}
	 */
	public FontDesignerProp(PropCnr propertyContainer) {
		super(propertyContainer);
	}

	private IEditorFont font() {
		return (IEditorFont) propertyContainer;
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupFont;
	}

	@Override
	public Image getCNImage(int kernelDesc) {
		return font().getCNImage();
	}

	@Override
	public String getCNText(int providerFlags) {
		String text = font().getCNText();
		return text != null ? text : super.getCNText(providerFlags);
	}

	@Override
	public String getCNDescriptionType() {
		return font().getCNType();
	}

	@Override
	public Composite createCNToolTip(Event event, IzToolTipImpl tip, Composite parent) {
		return font().createTooltip(parent);
	}
}
