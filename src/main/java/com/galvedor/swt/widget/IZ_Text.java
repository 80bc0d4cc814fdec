package com.galvedor.swt.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The SWT {@link Text} of the designer's UI, open to subclasses.
 */
public class IZ_Text extends Text {
	/**
	 * @param parent
	 *            Composite holding the widget
	 * @param style
	 *            SWT style of the Text
	 */
	public IZ_Text(final Composite parent, final int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
