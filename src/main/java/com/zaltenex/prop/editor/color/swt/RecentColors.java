package com.zaltenex.prop.editor.color.swt;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGBA;

/**
 * The most-recently-used colors of the color chooser: newest first,
 * deduplicated, capacity-capped, with a preference serialization of
 * comma-separated 8-digit hex values.
 */
public final class RecentColors {

	/** The preference key of the recent colors. */
	public static final String PREF_KEY = "colorChooser.recentSwatches";

	private final int maxSize;
	/**
	 * Slots 0 to count - 1 hold the colors, newest first; the rest are unused.
	 */
	private final int[] colors;
	private int count;

	public RecentColors(int maxSize) {
		if (maxSize < 1)
			throw new IllegalArgumentException("capacity " + maxSize);
		this.maxSize = maxSize;
		this.colors = new int[maxSize];
	}

	/** The maximum number of stored colors. */
	public int capacity() {
		return maxSize;
	}

	/** The number of stored colors. */
	public int size() {
		return count;
	}

	/** The color at {@code index}, 0 being the most recent. */
	public int get(int index) {
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException(index + " of " + count);
		return colors[index];
	}

	/** The color at {@code index} as an RGBA. */
	public RGBA getRGBA(int index) {
		return ColorModel.toRGBA(get(index));
	}

	/** The color at {@code index}, 0 for an index without a stored color. */
	public int cellColor(int index) {
		return index >= 0 && index < count ? colors[index] : 0;
	}

	/**
	 * Inserts a color as the most recent one. A known color moves to the
	 * front.
	 *
	 * @return true when the order changed.
	 */
	public boolean use(int color) {
		int found = -1;
		for (int i = 0; i < count; i++) {
			if (colors[i] == color) {
				found = i;
				break;
			}
		}
		if (found == 0)
			return false; // Already most recent, no change.
		if (found < 0) {
			// A new color pushes out the oldest one when full.
			found = Math.min(count, maxSize - 1);
			if (count < maxSize)
				count++;
		}
		// Shift the newer entries back over the touched slot and place the
		// color in front.
		System.arraycopy(colors, 0, colors, 1, found);
		colors[0] = color;
		return true;
	}

	/** 8-digit hex values, comma-separated, most recent first. */
	public String toPreferenceString() {
		StringBuilder sb = new StringBuilder(count * 9);
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(',');
			// A negative int already gives 8 hex digits; smaller values are zero-padded, so 0xFF
			// becomes 000000FF.
			String hex = Integer.toHexString(colors[i]).toUpperCase();
			for (int pad = hex.length(); pad < 8; pad++)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Parses a preference string: blanks and malformed entries are skipped,
	 * and only the capacity's worth of entries (the newest first) is kept.
	 */
	public static RecentColors fromPreferenceString(String text, int maxSize) {
		RecentColors recent = new RecentColors(maxSize);
		if (text == null || text.isEmpty())
			return recent;
		String[] parts = text.split(",");
		// The stored order is most recent first; replay oldest first so use()
		// rebuilds exactly that order.
		int[] parsed = new int[parts.length];
		int parsedCount = 0;
		for (String part : parts) {
			try {
				// Parsing as long accepts 8-digit values above 7FFFFFFF, such as FF112233; the
				// cast keeps their 32 bits.
				int color = (int) Long.parseLong(part.trim(), 16);
				parsed[parsedCount++] = color;
			} catch (NumberFormatException ignore) {
				// A broken entry does not invalidate the rest.
			}
		}
		// Replaying through use() collapses duplicates to their newest position and drops the
		// oldest entries beyond the capacity.
		for (int i = parsedCount - 1; i >= 0; i--)
			recent.use(parsed[i]);
		return recent;
	}

	/** Writes the serialized string to the preference store. */
	public void save(IPreferenceStore store) {
		store.setValue(PREF_KEY, toPreferenceString());
	}

	/** Loads the recent colors from the preference store. */
	public static RecentColors load(IPreferenceStore store, int maxSize) {
		// An unset key reads as an empty string, which gives an empty list.
		return fromPreferenceString(store.getString(PREF_KEY), maxSize);
	}

	/** The colors, most recent first, as a copy. */
	public int[] toArray() {
		// A copy, so callers cannot change the stored colors.
		return Arrays.copyOf(colors, count);
	}

	@Override
	public String toString() {
		return "RecentColors[" + toPreferenceString() + "]";
	}
}
