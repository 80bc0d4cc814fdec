package com.zaltenex.image.prop;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A property of an image definition file as the designer shows it: its icon, type and texts in the navigator and
 * editors, and its tooltip ({@link ImageDesignerProp} presents it).
 */
public interface IEditorImage {
	Image getCNImage();

	String getCNType();

	/** @return the text of a column (0 the name), null for none */
	String getCNText(int textId);

	/** @return the content of its tooltip, created in parent */
	Composite createTooltip(Composite parent);
}
