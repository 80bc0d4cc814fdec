package com.zaltenex.webserver;

import com.zaltenex.Activator;
import com.galvedor.ILog;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Preferences of the internal web server, kept in the plug-in's preference store. Defaults: HTTP port
 * 18080, HTTPS port 18443 (on only with a key store), bound to localhost, so other computers cannot
 * connect until the bind address is changed (empty: all interfaces). The system properties
 * {@value #PORT_OVERRIDE} and {@value #BIND_ADDRESS_OVERRIDE} override the HTTP port and the bind address.
 */
public class Preference {
	/** System property overriding {@link #wsPort}. */
	public static final String PORT_OVERRIDE = "com.zaltenex.webserver.port";
	/** System property overriding {@link #bindAddress}. */
	public static final String BIND_ADDRESS_OVERRIDE = "com.zaltenex.webserver.bindAddress";

	private static Preference instance;
	private boolean loaded;

	/** The HTTP port. */
	public int wsPort = 18080;
	/** The HTTPS port, 0 for no HTTPS; used only with a {@link #keyStore}. */
	public int wsSecurePort = 18443;
	/** The address to listen on; empty for all interfaces. */
	public String bindAddress = "localhost";
	/** The PKCS12 key store file of the HTTPS certificate (relative: to the user directory ~/.iizi), or empty. */
	public String keyStore = "";
	/** The key store password. */
	public String password = "";
	/** Websocket sessions: at most this many sent transactions are kept for a reconnecting client. */
	public int cacheCount = 256;
	/** Websocket sessions: this many newest transactions are kept whatever their size. */
	public int cacheMin = 8;
	/** Websocket sessions: beyond cacheMin, at most this many bytes of transactions are kept. */
	public int cacheMax = 1 << 20;
	/** Websocket sessions: log every transaction. */
	public boolean doVerboseTrace;

	/**
	 * @return the preferences, loaded from the store once the plug-in runs
	 */
	public static synchronized Preference getInstance() {
		if (instance == null || !instance.loaded)
			instance = new Preference();
		return instance;
	}

	private Preference() {
		IPreferenceStore store = store();
		if (store == null)
			return;
		store.setDefault("webserver.port", wsPort);
		store.setDefault("webserver.securePort", wsSecurePort);
		store.setDefault("webserver.bindAddress", bindAddress);
		store.setDefault("webserver.keyStore", keyStore);
		store.setDefault("webserver.keyStorePassword", password);
		store.setDefault("webserver.cacheCount", cacheCount);
		store.setDefault("webserver.cacheMin", cacheMin);
		store.setDefault("webserver.cacheMax", cacheMax);
		store.setDefault("webserver.verboseTrace", doVerboseTrace);
		wsPort = store.getInt("webserver.port");
		wsSecurePort = store.getInt("webserver.securePort");
		bindAddress = store.getString("webserver.bindAddress");
		keyStore = store.getString("webserver.keyStore");
		password = store.getString("webserver.keyStorePassword");
		cacheCount = store.getInt("webserver.cacheCount");
		cacheMin = store.getInt("webserver.cacheMin");
		cacheMax = store.getInt("webserver.cacheMax");
		doVerboseTrace = store.getBoolean("webserver.verboseTrace");
		loaded = true;
	}

	private static IPreferenceStore store() {
		Activator activator = Activator.getInstance();
		return activator != null ? activator.getPreferenceStore() : null;
	}

	/**
	 * Writes the preferences to the store.
	 */
	public void saveToStore() {
		IPreferenceStore store = store();
		if (store == null)
			return;
		store.setValue("webserver.port", wsPort);
		store.setValue("webserver.securePort", wsSecurePort);
		store.setValue("webserver.bindAddress", bindAddress);
		store.setValue("webserver.keyStore", keyStore);
		store.setValue("webserver.keyStorePassword", password);
		store.setValue("webserver.cacheCount", cacheCount);
		store.setValue("webserver.cacheMin", cacheMin);
		store.setValue("webserver.cacheMax", cacheMax);
		store.setValue("webserver.verboseTrace", doVerboseTrace);
	}

	/**
	 * @return whether {@value #PORT_OVERRIDE} sets the HTTP port
	 */
	public static boolean isPortOverridden() {
		return overriddenPort() > 0;
	}

	private static int overriddenPort() {
		String value = System.getProperty(PORT_OVERRIDE);
		if (value == null || value.isBlank())
			return 0;
		try {
			int port = Integer.parseInt(value.trim());
			if (port > 0 && port <= 65535)
				return port;
		} catch (NumberFormatException e) {
			// reported below
		}
		ILog.WARNING(Preference.class, "Ignoring " + PORT_OVERRIDE + "=" + value + ": not a port number");
		return 0;
	}

	/**
	 * @return the HTTP port to use: the override, else {@link #wsPort}
	 */
	int getEffectivePort() {
		int port = overriddenPort();
		return port > 0 ? port : wsPort;
	}

	/**
	 * @return the bind address to use: the override, else {@link #bindAddress}; empty for all interfaces
	 */
	public String getEffectiveBindAddress() {
		String address = System.getProperty(BIND_ADDRESS_OVERRIDE);
		return address != null ? address.trim() : bindAddress;
	}
}
