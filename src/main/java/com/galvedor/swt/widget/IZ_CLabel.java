package com.galvedor.swt.widget;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

/**
 * The SWT {@link CLabel} of the designer's UI, open to subclasses.
 */
public class IZ_CLabel extends CLabel {
	/**
	 * @param parent
	 *            Composite holding the widget
	 * @param style
	 *            SWT style of the CLabel
	 */
	public IZ_CLabel(final Composite parent, final int style) {
		super(parent, style);
	}
}
