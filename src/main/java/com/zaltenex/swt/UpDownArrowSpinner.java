package com.zaltenex.swt;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the up and down arrow keys step the number in a text field (by 1, by 10 with Shift, by 0.1
 * with Ctrl), keeping a unit that follows it, for example "12px" becomes "13px".
 */
public class UpDownArrowSpinner {
	private static final Pattern NUMBER = Pattern.compile("^(\\s*)(-?\\d*\\.?\\d+)(.*)$", Pattern.DOTALL);

	private UpDownArrowSpinner() {
	}

	/**
	 * @param allowNegative false to stop at 0
	 */
	public static void enable(Text text, boolean allowNegative) {
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode != SWT.ARROW_UP && e.keyCode != SWT.ARROW_DOWN)
				return;
			String s = step(text.getText(), e.keyCode == SWT.ARROW_UP ? 1 : -1, e.stateMask, allowNegative);
			if (s != null) {
				e.doit = false;
				text.setText(s);
				text.setSelection(s.length());
			}
		});
	}

	/** @return the text with its number stepped, or null when the text does not start with a number */
	static String step(String text, int direction, int stateMask, boolean allowNegative) {
		Matcher m = NUMBER.matcher(text);
		if (!m.matches())
			return text.isBlank() ? String.valueOf(Math.max(allowNegative ? direction : 0, direction)) : null;
		BigDecimal step = (stateMask & SWT.SHIFT) != 0 ? BigDecimal.TEN : (stateMask & SWT.CTRL) != 0 ? new BigDecimal("0.1") : BigDecimal.ONE;
		BigDecimal v = new BigDecimal(m.group(2)).add(direction > 0 ? step : step.negate());
		if (!allowNegative && v.signum() < 0)
			v = BigDecimal.ZERO;
		return m.group(1) + v.stripTrailingZeros().toPlainString() + m.group(3);
	}
}
