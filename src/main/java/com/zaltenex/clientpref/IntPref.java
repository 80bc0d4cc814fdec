/*
 * Edits an int parameter with a spinner bounded by min and max, and keeps the value in that range
 * in both directions: a stored value is clamped before it is shown, and a shown value is checked
 * again before it is written back.
 */
package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

/**
 * An int parameter between a minimum and a maximum: a spinner.
 */
public class IntPref extends ClientPref
{
	private final int min, max;
	private Spinner spinner;

	public IntPref(String name, String label, int min, int max)
	{
		super(name, label);
		this.min = min;
		this.max = max;
	}

	@Override
	public void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager)
	{
		// A stored value outside the range is clamped before it is shown: with min 1 and max 100,
		// a stored 250 shows as 100. Math.clamp throws when min exceeds max.
		Composite row = createRow(parent, 1);
		spinner = new Spinner(row, SWT.BORDER);
		int value = (int) Math.clamp(number(getValue(propCnr)), min, max);
		// No decimal digits, a step of 1 and a page step of 10.
		spinner.setValues(value, min, max, 0, 1, 10);
		// The width limit is the digit count of max, so 100 allows 3 characters.
		validatorManager.newValidator(spinner, label, min, max, value, String.valueOf(max).length());
	}

	@Override
	public void setDefaults()
	{
		spinner.setSelection((int) Math.clamp(number(getDefault()), min, max));
	}

	@Override
	public String apply(PropCnr propCnr)
	{
		int v = spinner.getSelection();
		if (v < min || v > max)
			return label + ": " + v + " is not between " + min + " and " + max;
		return setValue(propCnr, v);
	}
}
