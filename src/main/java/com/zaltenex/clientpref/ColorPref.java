/*
 * A colour panel parameter edited through a swatch button, with an optional Inherit check box. The
 * working colour lives in value: show stores it and redraws the swatch image and tooltip. choose
 * replaces its RGB from the colour dialog, and apply writes it back through setValue.
 */
package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * A colour parameter, 0xAARRGGBB (an int parameter holds 0xRRGGBB): a swatch button opening the colour dialog. With
 * inherit, an "Inherit" check box stands for 0, no colour of its own; a chosen colour keeps the alpha it had, a
 * colour without alpha becomes opaque.
 */
public class ColorPref extends ClientPref
{
	private final boolean addInherit;
	private Button swatch, inherit;
	/**
	 * Holds 0xAARRGGBB; 0 means inherit when the Inherit box exists.
	 */
	private long value;

	public ColorPref(String name, String label, boolean addInherit)
	{
		super(name, label);
		this.addInherit = addInherit;
	}

	@Override
	public void createContents(PanelPrefComposite parent, PropCnr propCnr, ValidatorManager validatorManager)
	{
		Composite row = createRow(parent, 2);
		swatch = new Button(row, SWT.PUSH);
		swatch.addListener(SWT.Selection, e -> choose());
		swatch.addListener(SWT.Dispose, e -> disposeImage());
		if (addInherit)
		{
			inherit = new Button(row, SWT.CHECK);
			inherit.setText("Inherit");
			// Unchecking forces full alpha onto the last value. After show(0), unchecking gives
			// 0xFF000000, which is opaque black.
			inherit.addListener(SWT.Selection, e -> show(inherit.getSelection() ? 0 : value | 0xFF000000L));
		}
		show(number(getValue(propCnr)));
	}

	private void choose()
	{
		ColorDialog dialog = new ColorDialog(swatch.getShell());
		dialog.setText(label);
		dialog.setRGB(new RGB((int) (value >> 16) & 255, (int) (value >> 8) & 255, (int) value & 255));
		RGB rgb = dialog.open();
		if (rgb != null)
		{
			long alpha = value & 0xFF000000L;
			// With inherit and value 0, picking red (255, 0, 0) gives 0xFFFF0000. Without inherit,
			// value 0x123456 keeps alpha 0, so the same pick gives 0xFF0000.
			show((alpha != 0 || !addInherit ? alpha : 0xFF000000L) | rgb.red << 16 | rgb.green << 8 | rgb.blue);
		}
	}

	private void show(long v)
	{
		value = v;
		if (inherit != null)
			inherit.setSelection(v == 0);
		swatch.setEnabled(inherit == null || v != 0);
		// The previous swatch image is freed before a new one is drawn; the Dispose listener frees
		// the last image along with the button.
		disposeImage();
		Image image = new Image(swatch.getDisplay(), 32, 14);
		GC gc = new GC(image);
		Color color = new Color((int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, 32, 14);
		gc.drawRectangle(0, 0, 31, 13);
		gc.dispose();
		swatch.setImage(image);
		// With inherit, eight hex digits show the alpha as well; otherwise six digits show the
		// RGB.
		swatch.setToolTipText(String.format(addInherit ? "#%08X" : "#%06X", v));
	}

	private void disposeImage()
	{
		Image image = swatch.getImage();
		if (image != null)
			image.dispose();
	}

	@Override
	public void setDefaults()
	{
		show(number(getDefault()));
	}

	@Override
	public String apply(PropCnr propCnr)
	{
		return setValue(propCnr, value);
	}
}
