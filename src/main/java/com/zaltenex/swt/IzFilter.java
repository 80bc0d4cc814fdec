package com.zaltenex.swt;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A filter text field: its listener gets the filter expression a moment after the user stops
 * typing, or at once on Enter or when the field is cleared.
 */
public class IzFilter extends Composite {
	private static final int DELAY = 300;
	private final Text text;
	private Consumer<String> listener;
	private final Runnable notifier = this::notifyListener;

	public IzFilter(Composite parent) {
		this(parent, null);
	}

	/**
	 * @param message the hint shown while the field is empty, null for "type filter text"
	 */
	public IzFilter(Composite parent, String message) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.SINGLE);
		text.setMessage(message != null ? message : "type filter text");
		text.addListener(SWT.Modify, e -> {
			getDisplay().timerExec(-1, notifier);
			if (text.getText().isEmpty())
				notifyListener();
			else
				getDisplay().timerExec(DELAY, notifier);
		});
		text.addListener(SWT.DefaultSelection, e -> {
			getDisplay().timerExec(-1, notifier);
			notifyListener();
		});
	}

	/** Set the listener told of the filter expression (replacing the former one). */
	public void setListener(Consumer<String> listener) {
		this.listener = listener;
	}

	/** @return the filter expression */
	public String getText() {
		return text.getText();
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	private void notifyListener() {
		if (!isDisposed() && listener != null)
			listener.accept(text.getText());
	}
}
