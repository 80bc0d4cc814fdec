package com.galvedor.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The SashForm of the designer's editors, open to subclasses.
 */
public class CustomSashForm extends SashForm {
	/**
	 * @param parent
	 *            Composite holding the sash form
	 * @param style
	 *            SashForm style, e.g. SWT.SMOOTH | SWT.VERTICAL
	 */
	public CustomSashForm(final Composite parent, final int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
