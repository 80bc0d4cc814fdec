/*
 * Edits working copies of the desktop and mobile device lists, both loaded when the dialog is
 * created, and saves both only when OK is pressed. The combo sets mobile, which indexes lists, and
 * fill rebuilds the table from the list it picks. Selecting a row calls show, which copies the
 * device into the text fields. Typing in a field calls update, which builds a device from all four
 * fields and replaces the selected entry, or shows an error and disables OK. Check boxes, Add,
 * Remove and Defaults change only the list currently shown.
 */
package com.zaltenex.panel;

import com.zaltenex.panel.UIDevices.Entry;
import com.galvedor.prop.ui.device.GSimpleDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * "Edit device list": the devices of the device menu for desktop and for mobile panels ({@link UIDevices}); checked
 * devices are shown in the menu. A device is edited in the fields below the table.
 */
public class DeviceDialog extends Dialog
{
	private static final String[] COLUMNS = { "Name", "Width", "Height", "Pixel ratio" };
	@SuppressWarnings("unchecked")
	private final List<Entry>[] lists = new List[] { new ArrayList<>(UIDevices.load(false)), new ArrayList<>(UIDevices.load(true)) };
	private int mobile;
	private Table table;
	private final Text[] fields = new Text[COLUMNS.length];
	private Label error;
	/**
	 * Set while show writes into the fields, so the modify listeners' calls to update return at
	 * once instead of building a device from partly written fields.
	 */
	private boolean showing;

	public DeviceDialog(Shell shell)
	{
		super(shell);
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Devices");
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite c = (Composite) super.createDialogArea(parent);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("Devices of:");
		Combo kind = new Combo(c, SWT.READ_ONLY);
		kind.setItems("Desktop panels", "Mobile panels");
		kind.select(0);
		kind.addListener(SWT.Selection, e -> {
			mobile = kind.getSelectionIndex();
			fill();
		});
		table = new Table(c, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 200;
		table.setLayoutData(gd);
		for (String name : COLUMNS)
			new TableColumn(table, SWT.NONE).setText(name);
		table.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK)
			{
				// The row index equals the list index because fill adds one table item per entry,
				// in list order.
				int i = table.indexOf((TableItem) e.item);
				Entry entry = lists[mobile].get(i);
				lists[mobile].set(i, new Entry(entry.device(), ((TableItem) e.item).getChecked()));
			}
			show();
		});
		Composite edit = new Composite(c, SWT.NONE);
		edit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		edit.setLayout(new GridLayout(COLUMNS.length * 2, false));
		for (int i = 0; i < COLUMNS.length; i++)
		{
			new Label(edit, SWT.NONE).setText(COLUMNS[i] + ":");
			fields[i] = new Text(edit, SWT.BORDER);
			fields[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, i == 0, false));
			fields[i].addModifyListener(e -> update());
		}
		Composite buttons = new Composite(c, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		button(buttons, "&Add", () -> {
			// The new device is built from the same semicolon form that update uses: a tag, then
			// name, width, height and pixel ratio.
			lists[mobile].add(new Entry(new GSimpleDevice("device;New device;1024;768;1.0"), true));
			fill();
			// After fill rebuilds the table, the new last row is selected and shown so it can be
			// edited at once.
			table.select(lists[mobile].size() - 1);
			show();
		});
		button(buttons, "&Remove", () -> {
			int i = table.getSelectionIndex();
			if (i >= 0)
				lists[mobile].remove(i);
			fill();
		});
		button(buttons, "De&faults", () -> {
			// Only the list shown is reset, so switching the combo leaves the other list's edits
			// in place.
			lists[mobile] = new ArrayList<>(UIDevices.defaults(mobile == 1));
			fill();
		});
		error = new Label(c, SWT.NONE);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fill();
		return c;
	}

	private static void button(Composite parent, String text, Runnable run)
	{
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		b.addListener(SWT.Selection, e -> run.run());
	}

	private static String[] texts(GSimpleDevice device)
	{
		// Field 0, the tag that this dialog puts first in the strings it builds, is dropped;
		// fields 1 to 4 fill the four columns, for example name, 1024, 768, 1.0.
		String[] f = device.dataToString().split(";");
		return new String[] { f[1], f[2], f[3], f[4] };
	}

	private void fill()
	{
		table.removeAll();
		for (Entry e : lists[mobile])
		{
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(texts(e.device()));
			item.setChecked(e.selected());
		}
		for (TableColumn column : table.getColumns())
			column.pack();
		// Because fill ends with show, after every rebuild the fields match the selection, or are
		// blank and disabled when there is none.
		show();
	}

	/** Show the selected device in the fields. */
	private void show()
	{
		int i = table.getSelectionIndex();
		String[] values = i >= 0 ? texts(lists[mobile].get(i).device()) : new String[] { "", "", "", "" };
		showing = true;
		for (int f = 0; f < fields.length; f++)
		{
			fields[f].setEnabled(i >= 0);
			fields[f].setText(values[f]);
		}
		showing = false;
		error.setText("");
		// getButton returns null while the dialog area is still being built, before the button bar
		// exists. OK is re-enabled because rejected field text is never stored, so every entry
		// still holds a valid device.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(true);
	}

	/** Take the fields into the selected device when they make one. */
	private void update()
	{
		int i = table.getSelectionIndex();
		if (i < 0 || showing)
			return;
		// Semicolons in the name become commas because the device is parsed from a
		// semicolon-separated string.
		String name = fields[0].getText().trim().replace(';', ',');
		try
		{
			// If the constructor throws IllegalArgumentException, the entry and its table row keep
			// the last valid device, and the catch below shows the error.
			GSimpleDevice device = new GSimpleDevice("device;" + name + ";" + fields[1].getText().trim() + ";" + fields[2].getText().trim()
					+ ";" + fields[3].getText().trim());
			lists[mobile].set(i, new Entry(device, lists[mobile].get(i).selected()));
			table.getItem(i).setText(texts(device));
			error.setText("");
		}
		catch (IllegalArgumentException e)
		{
			error.setText("Not a device: a name, width and height above 0 and a pixel ratio are needed.");
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(error.getText().isEmpty());
	}

	@Override
	protected void okPressed()
	{
		try
		{
			// If either save throws, the error is shown and the return keeps the dialog open with
			// its edits.
			UIDevices.save(false, lists[0]);
			UIDevices.save(true, lists[1]);
		}
		catch (IOException e)
		{
			MessageDialog.openError(getShell(), "Devices", "Failed saving the device lists.\n\nCause: " + e.getMessage());
			return;
		}
		super.okPressed();
	}
}
