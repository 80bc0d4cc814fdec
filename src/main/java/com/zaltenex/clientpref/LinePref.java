package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A line style parameter: the pattern in the low byte (0 solid, 1 dashed, 2 dotted, 3 dash-dot) and the width in
 * pixels above it (0 thin), e.g. 513 a dashed line 2 pixels wide.
 */
public class LinePref extends ClientPref
{
	private static final String[] PATTERNS = { "Solid", "Dashed", "Dotted", "Dash-dot" };
	private Combo pattern;
	private Spinner width;

	public LinePref(String name, String label)
	{
		super(name, label);
	}

	@Override
	public void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager)
	{
		Composite row = createRow(parent, 3);
		pattern = new Combo(row, SWT.READ_ONLY);
		pattern.setItems(PATTERNS);
		new Label(row, SWT.NONE).setText("Width:");
		width = new Spinner(row, SWT.BORDER);
		width.setValues(0, 0, 10, 0, 1, 1);
		show((int) number(getValue(propCnr)));
	}

	private void show(int style)
	{
		pattern.select(Math.clamp(style & 255, 0, PATTERNS.length - 1));
		width.setSelection(Math.clamp(style >> 8, 0, 10));
	}

	@Override
	public void setDefaults()
	{
		show((int) number(getDefault()));
	}

	@Override
	public String apply(PropCnr propCnr)
	{
		return setValue(propCnr, width.getSelection() << 8 | Math.max(0, pattern.getSelectionIndex()));
	}
}
