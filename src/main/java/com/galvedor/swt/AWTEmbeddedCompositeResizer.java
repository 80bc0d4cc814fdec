package com.galvedor.swt;

import java.awt.EventQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the AWT Frames embedded in SWT.EMBEDDED Composites (SWT_AWT) sized to their Composite and laid
 * out again after each resize.
 */
public class AWTEmbeddedCompositeResizer {
	private static Listener resizer;

	/**
	 * Installs the resize filter on the default Display, once.
	 */
	public static synchronized void initialize() {
		if (resizer != null) {
			return;
		}
		resizer = e -> {
			if (e.widget instanceof final Composite composite && (composite.getStyle() & SWT.EMBEDDED) != 0) {
				final var frame = SWT_AWT.getFrame(composite);
				if (frame != null) {
					final var area = composite.getClientArea();
					EventQueue.invokeLater(() -> {
						frame.setSize(area.width, area.height);
						frame.validate();
					});
				}
			}
		};
		final var display = Display.getDefault();
		display.asyncExec(() -> display.addFilter(SWT.Resize, resizer));
	}
}
