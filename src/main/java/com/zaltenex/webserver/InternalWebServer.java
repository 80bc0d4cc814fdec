package com.zaltenex.webserver;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.jetty.ZalteNexInstances;
import com.galvedor.js.JSFiles;
import com.galvedor.nio.WebSocketAcceptor;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * The designer's internal web server: the {@link IntegratedWebServer} on the ports and bind address of
 * the {@link Preference}s, serving the web root of {@link JSFiles}. When the HTTP port is held by another
 * program, the next {@value #PORT_TRIES} - 1 ports are tried.
 */
public class InternalWebServer {
	/** How many ports are tried from the configured one. */
	static final int PORT_TRIES = 10;

	private static InternalWebServer instance;

	private final ZalteNexInstances instances;
	private final CopyOnWriteArrayList<Runnable> stateListeners = new CopyOnWriteArrayList<>();
	private volatile IntegratedWebServer server;
	private volatile String startFailure, localHost = "localhost";
	private volatile int boundOffset;
	/** Starts the server again as the last {@link #startWebServer} did, null before the first start. */
	private volatile IntSupplier restart;

	/**
	 * @return the web server, created (not started) on first use
	 */
	public static synchronized InternalWebServer getInstance() {
		if (instance == null)
			instance = new InternalWebServer();
		return instance;
	}

	private InternalWebServer() {
		instances = new ZalteNexInstances(new File(Activator.getUserPrivateDirectory(), Activator.PLUGIN_ID), ProcessHandle.current().pid());
		instances.register(0);
	}

	/**
	 * Starts (or restarts) the web server.
	 *
	 * @param userPrivateDirectory the user directory, against which a relative key store path is resolved
	 * @param pages the generated pages
	 * @param fileProvider files from outside the web root
	 * @param acceptor the websocket acceptor
	 * @param onStarted called with the started server
	 * @return the HTTP port, 0 when the start failed ({@link #getStartFailure()})
	 */
	public synchronized int startWebServer(File userPrivateDirectory, IExternalBrowserPages pages, IWSFileProviderServer fileProvider, WebSocketAcceptor acceptor,
			Consumer<IntegratedWebServer> onStarted) {
		restart = () -> startWebServer(userPrivateDirectory, pages, fileProvider, acceptor, onStarted);
		stopWebServer(5000L);
		Preference pref = Preference.getInstance();
		int port = pref.getEffectivePort();
		String bind = pref.getEffectiveBindAddress();
		File keyStore = null;
		if (pref.keyStore != null && !pref.keyStore.isBlank() && pref.wsSecurePort > 0) {
			keyStore = new File(pref.keyStore);
			if (!keyStore.isAbsolute())
				keyStore = new File(userPrivateDirectory, pref.keyStore);
			if (!keyStore.isFile()) {
				ILog.WARNING(InternalWebServer.class, "No HTTPS: key store " + keyStore + " not found");
				keyStore = null;
			}
		}
		IntegratedWebServer s = new IntegratedWebServer(getRootDirectory(), pages, fileProvider, acceptor);
		try {
			boundOffset = s.start(bind, port, keyStore != null ? pref.wsSecurePort : 0, keyStore, pref.password, PORT_TRIES);
		} catch (Exception e) {
			ZalteNexInstances.Instance holder = instances.holderOf(port);
			startFailure = "Cannot start the web server on port " + port + (bind == null || bind.isBlank() ? "" : " of " + bind) + ": " + e.getMessage()
					+ (holder != null ? " (port " + port + " is held by " + holder.describe() + ")" : "");
			ILog.SEVERE(InternalWebServer.class, startFailure, e);
			fireStateChanged();
			return 0;
		}
		server = s;
		startFailure = null;
		localHost = localHostOf(bind);
		instances.register(s.getPort());
		ILog.INFO(InternalWebServer.class, "Web server started on HTTP port " + s.getPort() + (s.getSecurePort() > 0 ? ", HTTPS port " + s.getSecurePort() : "")
				+ (bind == null || bind.isBlank() ? ", all interfaces" : ", bound to " + bind));
		if (onStarted != null) {
			try {
				onStarted.accept(s);
			} catch (RuntimeException e) {
				ILog.SEVERE(InternalWebServer.class, "Web server start callback failed", e);
			}
		}
		fireStateChanged();
		return s.getPort();
	}

	/**
	 * Restarts the web server with the current {@link Preference}s, as it was started last.
	 *
	 * @return the HTTP port, 0 when the start failed ({@link #getStartFailure()}) or the server was never started
	 */
	public int restartWebServer() {
		IntSupplier r = restart;
		return r != null ? r.getAsInt() : 0;
	}

	/**
	 * Stops the web server.
	 *
	 * @return whether it stopped within timeoutMs
	 */
	public synchronized boolean stopWebServer(long timeoutMs) {
		IntegratedWebServer s = server;
		if (s == null)
			return true;
		server = null;
		boolean stopped = s.stop(timeoutMs);
		instances.register(0);
		fireStateChanged();
		return stopped;
	}

	/**
	 * @return the started server, or null
	 */
	public IntegratedWebServer getServer() {
		return server;
	}

	/**
	 * @return why the last start failed, or null
	 */
	public String getStartFailure() {
		return startFailure;
	}

	/**
	 * @return the HTTP port, 0 when not running
	 */
	public int getWebServerPort() {
		IntegratedWebServer s = server;
		return s != null ? s.getPort() : 0;
	}

	/**
	 * @return the HTTPS port, 0 when not running or without HTTPS
	 */
	public int getSecureWebServerPort() {
		IntegratedWebServer s = server;
		return s != null ? s.getSecurePort() : 0;
	}

	/**
	 * @return 0: there is no HTTP/3 connector
	 */
	public int getHttp3Port() {
		return 0;
	}

	/**
	 * @return how far the bound ports are from the configured ones, 0 when not running
	 */
	public int getBoundOffset() {
		return server != null ? boundOffset : 0;
	}

	/**
	 * @return the running designers of this user
	 */
	public ZalteNexInstances getInstances() {
		return instances;
	}

	/**
	 * @return the web root
	 */
	public File getRootDirectory() {
		return JSFiles.getRoot(null);
	}

	/**
	 * @return the file or directory mapped to name, or null
	 */
	public File getWebServerMapping(String name) {
		IntegratedWebServer s = server;
		return s != null ? s.getWebServerMapping(name) : null;
	}

	/**
	 * @param path a path in the web root, e.g. "editor/editor.html"
	 * @return its http URL on this computer, or null when the server is not running
	 */
	public String getHTTPFileUrl(String path) {
		int port = getWebServerPort();
		return port > 0 ? "http://" + localHost + ":" + port + "/" + (path.startsWith("/") ? path.substring(1) : path) : null;
	}

	/**
	 * @return the http URL of the web root file, or its file: URL when the server is not running
	 */
	public String getFileUrl(String path) {
		String url = getHTTPFileUrl(path);
		return url != null ? url : new File(getRootDirectory(), path).toURI().toString();
	}

	public void addStateListener(Runnable listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(Runnable listener) {
		stateListeners.remove(listener);
	}

	private void fireStateChanged() {
		for (Runnable listener : stateListeners)
			listener.run();
	}

	/**
	 * @return the host name for local URLs: localhost, unless the server is bound to another address only
	 */
	private static String localHostOf(String bind) {
		if (bind == null || (bind = bind.trim()).isEmpty() || bind.equalsIgnoreCase("localhost") || bind.equals("0.0.0.0") || bind.equals("::") || bind.startsWith("127.")
				|| bind.equals("::1"))
			return "localhost";
		return bind.indexOf(':') >= 0 ? "[" + bind + "]" : bind;
	}
}
