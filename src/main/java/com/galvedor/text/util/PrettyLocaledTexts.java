package com.galvedor.text.util;

/**
 * Texts for users in English, e.g. durations in words.
 */
public final class PrettyLocaledTexts {

	private static final PrettyLocaledTexts DEFAULT = new PrettyLocaledTexts();

	private static final long[] UNIT_SECONDS = { 86400, 3600, 60, 1 };
	private static final String[] UNIT_NAMES = { "day", "hour", "minute", "second" };

	private PrettyLocaledTexts() {
	}

	/** The texts of the default language. */
	public static PrettyLocaledTexts getDefault() {
		return DEFAULT;
	}

	/**
	 * A duration in words, e.g. "7 days 2 hours".
	 *
	 * @param seconds the duration in seconds
	 * @param roundSeconds the duration is first rounded to a multiple of this (1 or less: not rounded)
	 * @param minUnits at least this many units are written, the smallest ones as 0 when needed
	 * @param maxUnits at most this many units are written, from the largest non-zero one
	 */
	public String decorateDuration(long seconds, long roundSeconds, int minUnits, int maxUnits) {
		if (roundSeconds > 1)
			seconds = (seconds + roundSeconds / 2) / roundSeconds * roundSeconds;
		int first = 0;
		while (first < UNIT_SECONDS.length - 1 && seconds < UNIT_SECONDS[first])
			first++;
		StringBuilder b = new StringBuilder();
		int written = 0;
		long rest = seconds;
		for (int u = first; u < UNIT_SECONDS.length && written < maxUnits; u++) {
			long v = rest / UNIT_SECONDS[u];
			rest -= v * UNIT_SECONDS[u];
			if (v > 0 || written < minUnits) {
				if (b.length() > 0)
					b.append(' ');
				b.append(v).append(' ').append(UNIT_NAMES[u]).append(v == 1 ? "" : "s");
				written++;
			}
			if (rest == 0 && written >= minUnits)
				break;
		}
		return b.toString();
	}
}
