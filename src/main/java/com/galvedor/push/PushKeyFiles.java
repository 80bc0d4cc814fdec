package com.galvedor.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks of the key files push notifications use.
 */
public final class PushKeyFiles {

	private PushKeyFiles() {
	}

	/**
	 * @param json the content of a file
	 * @return true when it is a Google service-account key file: a JSON object whose {@code type} is
	 *         {@code service_account}
	 */
	public static boolean isServiceAccount(String json) {
		if (json == null)
			return false;
		try {
			return "service_account".equals(new JSONObject(json).optString("type"));
		} catch (JSONException e) {
			return false;
		}
	}
}
