package com.zaltenex.font.prop;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A property of a font faces file as the designer shows it: its icon, type and text in the navigator and editors,
 * and its tooltip ({@link FontDesignerProp} presents it).
 */
public interface IEditorFont {
	Image getCNImage();

	String getCNType();

	/** @return the text shown for it, null for its name */
	String getCNText();

	/** @return the content of its tooltip, created in parent */
	Composite createTooltip(Composite parent);
}
