package com.galvedor;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the format of HTTP headers (RFC 7231, e.g. {@code Tue, 15 Nov 1994 08:12:31 GMT}).
 */
public final class RFCDate {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private RFCDate() {
	}

	/** The date in UTC in the HTTP date format. */
	public static String getCurrentUTC(Date date) {
		return FORMAT.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}
}
