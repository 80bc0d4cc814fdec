package com.zaltenex.swt;

import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.text.KString;

import org.eclipse.swt.widgets.Control;

/**
 * The tooltip of a designer widget: an {@link IzToolTipImpl} whose text can be cleared (null) to
 * show no tooltip.
 */
public class IzToolTip extends IzToolTipImpl {

	/** A tooltip that hides itself after 7 seconds. */
	public IzToolTip(Control control) {
		super(control, true);
	}

	public IzToolTip(Control control, boolean useHideTimer) {
		super(control, useHideTimer);
	}

	/**
	 * Show a text, or no tooltip for null.
	 *
	 * @param mode 1 for a fixed font, 2 for HTML, else plain text
	 */
	public void setText(String text, int mode) {
		if (text == null) {
			deactivate();
			return;
		}
		activate();
		ksetText(text, mode);
	}

	/** Show a KString as HTML, styled by the provider. */
	public void setText(KString text, KStringInfoProviderAdapter provider) {
		activate();
		setText(text.getHTMLString(provider), 2, provider);
	}

	/** Hide the tooltip and stop showing it. */
	public void dispose() {
		hide();
		deactivate();
	}
}
