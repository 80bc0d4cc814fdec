package com.galvedor.swt.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The SWT {@link Label} of the designer's UI, open to subclasses.
 */
public class IZ_Label extends Label {
	/**
	 * @param parent
	 *            Composite holding the widget
	 * @param style
	 *            SWT style of the Label
	 */
	public IZ_Label(final Composite parent, final int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
