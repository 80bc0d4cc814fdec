package com.galvedor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits the query of a URI into its parameters.
 */
public final class URIParamsTokenizer {

	private URIParamsTokenizer() {
	}

	/**
	 * Parameters of a query such as {@code a=1&b=x%20y&c}: names and values are URL-decoded (UTF-8,
	 * '+' as space), a parameter without '=' has the value "", a later parameter of the same name
	 * replaces an earlier one, and empty parts are skipped. A null or empty query gives an empty
	 * map.
	 *
	 * @throws UnsupportedEncodingException for a malformed %-escape
	 */
	public static Map<String, String> tokenizeQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return map;
		for (String part : query.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			map.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return map;
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException("Malformed query parameter \"" + s + "\": " + e.getMessage());
		}
	}
}
