package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The secrets store in use. Until one is installed, secrets are kept in memory only.
 */
public final class SecretsStores {
	private static final ISecretsStore MEMORY = new ISecretsStore() {
		private final ConcurrentHashMap<String, String> secrets = new ConcurrentHashMap<>();

		@Override
		public boolean has(String key) {
			return secrets.containsKey(key);
		}

		@Override
		public String get(String key) {
			return secrets.get(key);
		}

		@Override
		public void put(String key, String value) {
			if (value == null)
				secrets.remove(key);
			else
				secrets.put(key, value);
		}

		@Override
		public void remove(String key) {
			secrets.remove(key);
		}

		@Override
		public boolean isReadOnly() {
			return false;
		}
	};
	private static volatile ISecretsStore store;

	private SecretsStores() {
	}

	/** @return the installed store, else the memory store */
	public static ISecretsStore get() {
		ISecretsStore s = store;
		return s != null ? s : MEMORY;
	}

	/** Install the store handed out by {@link #get()}; null uninstalls it. */
	public static void install(ISecretsStore newStore) {
		store = newStore;
	}
}
