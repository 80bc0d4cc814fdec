/*
 * Edits a modifier-key bit mask as one check box per key, where check box i stands for bit 1 << i.
 * The mask is split into boxes when it is shown and rebuilt from them on apply.
 */
package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A toggle key parameter: the modifier keys that toggle a designer feature while held, as bits 1 Shift, 2 Ctrl and
 * 4 Alt (0 none).
 */
public class KeyPref extends ClientPref
{
	private static final String[] KEYS = { "Shift", "Ctrl", "Alt" };
	/**
	 * Holds one check box per entry of KEYS, at the same index, so index i maps to bit 1 << i.
	 */
	private final Button[] keys = new Button[KEYS.length];

	public KeyPref(String name, String label)
	{
		super(name, label);
	}

	@Override
	public void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager)
	{
		Composite row = createRow(parent, KEYS.length);
		for (int i = 0; i < KEYS.length; i++)
		{
			keys[i] = new Button(row, SWT.CHECK);
			keys[i].setText(KEYS[i]);
		}
		show((int) number(getValue(propCnr)));
	}

	/**
	 * Checks box i when bit i is set: 5 checks Shift and Alt. Bits above the third have no box, so
	 * they are dropped on the next apply.
	 */
	private void show(int bits)
	{
		for (int i = 0; i < KEYS.length; i++)
			keys[i].setSelection((bits & 1 << i) != 0);
	}

	@Override
	public void setDefaults()
	{
		show((int) number(getDefault()));
	}

	@Override
	public String apply(PropCnr propCnr)
	{
		// The mask starts at 0, so no box checked writes 0.
		int bits = 0;
		for (int i = 0; i < KEYS.length; i++)
			if (keys[i].getSelection())
				bits |= 1 << i;
		return setValue(propCnr, bits);
	}
}
