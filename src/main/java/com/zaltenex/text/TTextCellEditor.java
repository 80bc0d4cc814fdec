package com.zaltenex.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * The cell editor of a text table column: one line for the text ID (column 0), several lines for a text. Its text
 * control is public, so that the text actions and the editor can work on it.
 */
public class TTextCellEditor extends org.eclipse.jface.viewers.TextCellEditor
{
	/** The text control, set when the control is created (from the super constructor, so without initializer). */
	public Text text;

	public TTextCellEditor(int columnIndex, Table table)
	{
		super(table, columnIndex == 0 ? SWT.SINGLE : SWT.MULTI | SWT.WRAP);
	}

	@Override
	protected Control createControl(Composite parent)
	{
		Control control = super.createControl(parent);
		text = (Text) control;
		return control;
	}
}
