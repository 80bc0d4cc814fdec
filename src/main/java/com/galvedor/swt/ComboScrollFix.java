package com.galvedor.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * Lets the mouse wheel step through the entries of a CCombo, and of a Combo where the system does not
 * (GTK does it itself).
 */
public class ComboScrollFix {
	/**
	 * @param combo
	 *            Combo or CCombo; other Controls are left as they are
	 */
	public static void apply(final Control combo) {
		if (combo instanceof Combo ? "gtk".equals(SWT.getPlatform()) : !(combo instanceof CCombo)) {
			return;
		}
		combo.addListener(SWT.MouseVerticalWheel, e -> {
			final var isCombo = combo instanceof Combo;
			final var count = isCombo ? ((Combo) combo).getItemCount() : ((CCombo) combo).getItemCount();
			final var index = isCombo ? ((Combo) combo).getSelectionIndex() : ((CCombo) combo).getSelectionIndex();
			e.doit = false;
			// Wheel up (count > 0) selects the previous entry.
			final var next = Math.max(0, Math.min(count - 1, index - Integer.signum(e.count)));
			if (count == 0 || next == index) {
				return;
			}
			if (isCombo) {
				((Combo) combo).select(next);
			} else {
				((CCombo) combo).select(next);
			}
			combo.notifyListeners(SWT.Selection, null);
		});
	}
}
