package com.galvedor.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The device matches a selector can name: each is a rule (a regular expression found in the browser's User-Agent)
 * of a family (Device, OS or Browser).
 */
public final class DeviceMatch {
	private static final Map<String, String> RULES = new LinkedHashMap<>();
	private static final Map<String, String> FAMILIES = new HashMap<>();
	private static final Map<String, Pattern> PATTERNS = new LinkedHashMap<>();

	static {
		add("Device", "Phone", "iPhone|iPod|Android.*Mobile|Windows Phone");
		add("Device", "Tablet", "iPad|Tablet|Android(?!.*Mobile)");
		add("Device", "Desktop", "^(?!.*(Mobi|iPhone|iPod|iPad|Android|Tablet|Windows Phone)).*(Windows NT|Macintosh|X11|CrOS)");
		add("Device", "iPhone", "iPhone");
		add("Device", "iPad", "iPad");
		add("OS", "iOS", "iPhone|iPad|iPod");
		add("OS", "Android", "Android");
		add("OS", "Windows", "Windows NT|Windows Phone");
		add("OS", "macOS", "Macintosh");
		add("OS", "Linux", "Linux(?!.*Android)");
		add("OS", "ChromeOS", "CrOS");
		add("Browser", "Chrome", "^(?!.*(Edg|OPR/|Opera|SamsungBrowser)).*(Chrome|CriOS)/");
		add("Browser", "Edge", "Edg(e|A|iOS)?/");
		add("Browser", "Firefox", "Firefox/|FxiOS/");
		add("Browser", "Safari", "^(?!.*(Chrome|Chromium|CriOS|FxiOS|EdgiOS|OPR/|Android)).*Version/.*Safari/");
		add("Browser", "Opera", "OPR/|Opera");
		add("Browser", "SamsungInternet", "SamsungBrowser/");
	}

	private static void add(String family, String name, String regex) {
		RULES.put(name, regex);
		FAMILIES.put(name, family);
		PATTERNS.put(name, Pattern.compile(regex));
	}

	private DeviceMatch() {
	}

	/** @return the rules (regular expressions) by match name, in order, read-only */
	public static Map<String, String> getMap() {
		return Collections.unmodifiableMap(RULES);
	}

	/** @return the family of a match name, null for an unknown name */
	public static String getFamily(String name) {
		return FAMILIES.get(name);
	}

	/**
	 * @param userAgent the User-Agent of a browser
	 * @return the names that match it by family, for instance "Device: Phone, iPhone; OS: iOS; Browser: Safari", or
	 *         "No device match"
	 */
	public static String getSelectorMatch(String userAgent) {
		Map<String, List<String>> byFamily = new LinkedHashMap<>();
		for (Map.Entry<String, Pattern> e : PATTERNS.entrySet())
			if (userAgent != null && e.getValue().matcher(userAgent).find())
				byFamily.computeIfAbsent(FAMILIES.get(e.getKey()), f -> new ArrayList<>()).add(e.getKey());
		if (byFamily.isEmpty())
			return "No device match";
		StringBuilder b = new StringBuilder();
		byFamily.forEach((f, names) -> b.append(b.length() > 0 ? "; " : "").append(f).append(": ").append(String.join(", ", names)));
		return b.toString();
	}
}
