package com.zaltenex.swt;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.eclipse.swt.SWT;

/**
 * Decides whether a {@code Shell#Deactivate} can be ignored or not.
 */
public final class DropDownDeactivateGuard {
	/**
	 * On Gtk, a {@code Deactivate} received within this many milliseconds after the dialog has been opened is
	 * ignored by {@code #isIgnored()} if the cursor check passes.
	 */
	public static final long GTK_GRACE_MS = 300;

	/** A function that checks if the cursor is inside the dialog or the widget, typically using GUI specific code. */
	private final BooleanSupplier cursorCheck;
	/** Supplies a monotonic clock in milli seconds, used to calculate how long ago the dialog was opened. */
	private final LongSupplier clock;
	/** Specifies whether current platform is Gtk or not. */
	private final boolean isGtk;
	/** Time the dialog was opened in millis, or -1 if not opened. */
	private long openedAt = -1;


	public DropDownDeactivateGuard(BooleanSupplier cursorCheck) {
		// System.nanoTime is monotonic, so changes to the wall clock cannot widen or close the
		// grace window.
		this(SWT.getPlatform(), () -> System.nanoTime() / 1_000_000L, cursorCheck);
	}

	public DropDownDeactivateGuard(String platform, LongSupplier clock, BooleanSupplier cursorCheck) {
		// Any platform name other than "gtk" makes isIgnored always return false.
		this.isGtk = platform.equals("gtk");
		this.clock = clock;
		this.cursorCheck = cursorCheck;
	}

	/** Registers that the attached dialog has been opened now. */
	public void opened() {
		openedAt = clock.getAsLong();
	}

	/**
	 * Checks if a {@code Shell#Deactivate} should be ignored.
	 * @return {@code true} if the deactivate should be ignored, otherwise {@code false}
	 */
	public boolean isIgnored() {
		if (!isGtk || openedAt < 0) return false;

		long deltaMs = clock.getAsLong() - openedAt;
		// If opened at 1000 ms, a deactivate at 1250 is ignored when the cursor check passes, but
		// one at 1300 is not. A negative delta is never ignored. The cursor check runs only inside
		// the window.
		return deltaMs >= 0 && deltaMs < GTK_GRACE_MS && cursorCheck.getAsBoolean();
	}
}
