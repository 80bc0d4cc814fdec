/*
 * Read-only editor for the VAPID public key prop: it builds a single-column layout with one text
 * field, and while the base class may still toggle editability, the field is always forced back to
 * non-editable.
 */
package com.zaltenex.push;

import com.zaltenex.prop.editor.StringPropEditor;

/**
 * Shows the VAPID public key, whose field only "Generate" may set.
 */
public class VAPIDPublicKeyPropEditor extends StringPropEditor {

	@Override
	protected void create() {
		parseOptions();
		createGridLayout(1, 0);
		createText();
		text.setEditable(false);
	}

	@Override
	protected void setEditable(boolean editable) {
		super.setEditable(editable);
		if (text != null && !text.isDisposed())
			text.setEditable(false);
	}

	@Override
	protected String getToolTipText() {
		return "The VAPID public key, generated with its private pair by \"Generate\" below; the private key is in this machine's secrets store";
	}

}
