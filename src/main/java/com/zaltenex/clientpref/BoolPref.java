/*
 * A boolean panel parameter shown as one check box spanning both grid columns. It is checked when
 * the stored value, or else the default, is non-zero by number; a Boolean true counts as 1.
 */
package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

/**
 * A boolean parameter: a check box across both columns.
 */
public class BoolPref extends ClientPref
{
	private Button check;

	public BoolPref(String name, String label)
	{
		super(name, label);
	}

	@Override
	public void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager)
	{
		check = new Button(parent, SWT.CHECK);
		check.setText(label);
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		check.setSelection(number(getValue(propCnr)) != 0);
	}

	@Override
	public void setDefaults()
	{
		check.setSelection(number(getDefault()) != 0);
	}

	@Override
	public String apply(PropCnr propCnr)
	{
		// The Boolean goes to setValue as it is, since the conversions there only touch Integer
		// and Long values.
		return setValue(propCnr, check.getSelection());
	}
}
