package com.galvedor.swt;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A SelectionListener that passes widgetSelected events to a lambda; default selections are ignored.
 */
public class WidgetSelected extends SelectionAdapter {
	private final Consumer<SelectionEvent> onSelected;

	/**
	 * @param onSelected
	 *            called with each widgetSelected event
	 */
	public WidgetSelected(final Consumer<SelectionEvent> onSelected) {
		this.onSelected = onSelected;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		onSelected.accept(e);
	}
}
