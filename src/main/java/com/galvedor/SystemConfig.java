package com.galvedor;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Facts about this build and the machine it runs on.
 */
public final class SystemConfig {

	/** The product version of this build. */
	public static final String VERSION_BUILD = "1.0.0";

	/** When this build was made. */
	public static final LocalDateTime buildDateTime = LocalDateTime.of(2025, 1, 1, 0, 0);

	/** Development mode is off in this build; nothing turns it on. */
	public static final boolean isDevelopmentMode = false;

	/** Web pages are served as they are unless a page has a compressed configuration. */
	public static final boolean WEB_COMPRESS = false;

	/** True when the JDK allows AES keys longer than 128 bits. */
	public static final boolean HAS_UNLIMITED_CRYPTO = hasUnlimitedCrypto();

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static final boolean isWindows = OS_NAME.startsWith("windows");

	/** Windows 11 or later (the JDK reports the name "Windows 11"). */
	public static final boolean isWin11 = isWindows && windowsVersion() >= 11;

	public static final boolean isMac = OS_NAME.startsWith("mac");

	private SystemConfig() {
	}

	private static boolean hasUnlimitedCrypto() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") > 128;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	private static int windowsVersion() {
		try {
			return Integer.parseInt(OS_NAME.substring("windows".length()).trim().split("\\s")[0]);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
