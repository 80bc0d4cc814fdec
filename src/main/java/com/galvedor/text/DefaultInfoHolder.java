package com.galvedor.text;

/**
 * The holder of the info provider that KStrings use when rendered without one.
 */
public final class DefaultInfoHolder {

	private static volatile IKStringInfoProviderHolder holder;

	private DefaultInfoHolder() {
	}

	public static void setKStringInfoProviderHolder(IKStringInfoProviderHolder h) {
		holder = h;
	}

	/** The default provider, or null when no holder is set. */
	static IKStringInfoProvider getKStringInfoProvider() {
		IKStringInfoProviderHolder h = holder;
		return h != null ? h.getKStringInfoProvider() : null;
	}
}
