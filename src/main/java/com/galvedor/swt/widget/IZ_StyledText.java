package com.galvedor.swt.widget;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * The SWT {@link StyledText} of the designer's UI, open to subclasses.
 */
public class IZ_StyledText extends StyledText {
	/**
	 * @param parent
	 *            Composite holding the widget
	 * @param style
	 *            SWT style of the StyledText
	 */
	public IZ_StyledText(final Composite parent, final int style) {
		super(parent, style);
	}
}
