package com.galvedor.swt.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * The SWT {@link Link} of the designer's UI, open to subclasses.
 */
public class IZ_Link extends Link {
	/**
	 * @param parent
	 *            Composite holding the widget
	 * @param style
	 *            SWT style of the Link
	 */
	public IZ_Link(final Composite parent, final int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
