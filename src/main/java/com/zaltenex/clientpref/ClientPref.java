package com.zaltenex.clientpref;

import com.zaltenex.Preference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The parameter name and label shared by the preferences, and the reading and writing of the parameter's value.
 */
abstract class ClientPref implements IClientPref
{
	final String name;
	final String label;

	ClientPref(String name, String label)
	{
		this.name = name;
		this.label = label;
	}

	/**
	 * Creates the label in the first column and a composite in the second one holding the controls.
	 */
	Composite createRow(Composite parent, int columns)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(label + ":");
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		Composite row = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = layout.marginHeight = 0;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return row;
	}

	/** @return the value of the parameter in propCnr, else its default */
	Object getValue(PropCnr propCnr)
	{
		GProp<?> p = propCnr.getProp(name);
		Object v = p != null ? p.getPropValue() : null;
		return v != null ? v : getDefault();
	}

	Object getDefault()
	{
		return Preference.getDefaultPanelValue(name);
	}

	/** @return the number of a value, 0 for none */
	static long number(Object value)
	{
		return value instanceof Number n ? n.longValue() : value instanceof Boolean b && b ? 1 : 0;
	}

	/**
	 * Writes a number or boolean into the parameter, as the class of the parameter holds it.
	 *
	 * @return null when written, else the cause
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	String setValue(PropCnr propCnr, Object value)
	{
		GProp p = propCnr.getProp(name);
		if (p == null)
			return "Unknown setting " + name;
		if (p instanceof IntProp && value instanceof Long l)
			value = l.intValue();
		else if (p instanceof LongProp && value instanceof Integer i)
			value = i.longValue();
		try
		{
			p.setPropValue(value);
			return null;
		}
		catch (PropValidateException | RuntimeException e)
		{
			return label + ": " + e.getMessage();
		}
	}
}
