package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * The web server integrated into the designer, on Jetty. A request path is answered, first match wins, by:
 * the pages ({@link IExternalBrowserPages#isTargetValid}), the browser gate ({@link BrowserGate#PATH}),
 * "/$location/$target" resources (a mapping named location, else the pages' resources), a mapping
 * ("/name[/rest]"), the file provider, and the files of the web root. The websocket upgrade requests on
 * the acceptor's context paths go to the acceptor.
 */
public class IntegratedWebServer {
	private final File rootDirectory;
	private final IExternalBrowserPages pages;
	private final IWSFileProviderServer fileProvider;
	private final WebSocketAcceptor acceptor;
	private final Map<String, File> mappings = new ConcurrentHashMap<>();
	private Server server;
	private ServerConnector http, https;
	private volatile PortConfig portConfig, securePortConfig;
	private volatile String externalServerURL;

	/**
	 * @param rootDirectory the web root, or null for none
	 * @param pages the generated pages, or null
	 * @param fileProvider files from outside the web root, or null
	 * @param acceptor the websocket acceptor, or null
	 */
	public IntegratedWebServer(File rootDirectory, IExternalBrowserPages pages, IWSFileProviderServer fileProvider, WebSocketAcceptor acceptor) {
		this.rootDirectory = rootDirectory;
		this.pages = pages;
		this.fileProvider = fileProvider;
		this.acceptor = acceptor;
	}

	/**
	 * Starts the server. When a port is held by another program the next ports are tried, both connectors
	 * moving by the same offset.
	 *
	 * @param bindAddress the address to listen on; null or empty for all interfaces
	 * @param port the HTTP port (0 for any free port)
	 * @param securePort the HTTPS port, 0 for no HTTPS
	 * @param keyStore the PKCS12 key store of the HTTPS certificate (needed with a secure port)
	 * @param keyStorePassword its password
	 * @param tries how many ports to try in all
	 * @return the offset of the bound ports from the given ones
	 * @throws Exception when no port could be bound or Jetty failed to start
	 */
	public synchronized int start(String bindAddress, int port, int securePort, File keyStore, String keyStorePassword, int tries) throws Exception {
		String host = bindAddress == null || bindAddress.isBlank() ? null : bindAddress.trim();
		for (int offset = 0;; offset++) {
			Server s = create(host, port > 0 ? port + offset : 0, securePort > 0 ? securePort + offset : 0, keyStore, keyStorePassword);
			try {
				s.start();
			} catch (Exception e) {
				stopQuietly(s);
				if (offset + 1 >= tries || port == 0 || !isBindFailure(e))
					throw e;
				continue;
			}
			server = s;
			portConfig = new PortConfig(false, http.getLocalPort());
			securePortConfig = https != null ? new PortConfig(true, https.getLocalPort()) : portConfig;
			externalServerURL = externalURL(host, http.getLocalPort());
			return offset;
		}
	}

	/**
	 * Stops the server, waiting at most timeoutMs for open requests.
	 *
	 * @return whether it stopped within the time
	 */
	public synchronized boolean stop(long timeoutMs) {
		Server s = server;
		if (s == null)
			return true;
		server = null;
		s.setStopTimeout(timeoutMs);
		long t0 = System.nanoTime();
		try {
			s.stop();
		} catch (Exception e) {
			ILog.WARNING(IntegratedWebServer.class, "Failed stopping the web server: " + e);
			return false;
		}
		return System.nanoTime() - t0 <= timeoutMs * 1_000_000L;
	}

	/**
	 * @return the bound HTTP port, 0 when not running
	 */
	public synchronized int getPort() {
		return server != null ? http.getLocalPort() : 0;
	}

	/**
	 * @return the bound HTTPS port, 0 when not running or without HTTPS
	 */
	public synchronized int getSecurePort() {
		return server != null && https != null ? https.getLocalPort() : 0;
	}

	/**
	 * @return the URL by which other computers reach the server, or null when it listens on loopback only
	 */
	public String getExternalServerURL() {
		return externalServerURL;
	}

	/**
	 * @return the web root, or null
	 */
	public File getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * @return the file or directory mapped to name, or null
	 */
	public File getWebServerMapping(String name) {
		return mappings.get(name);
	}

	/**
	 * Maps "/name" to a file, or "/name/rest" to the files of a directory; a null file removes the mapping.
	 */
	public void setWebServerMapping(String name, File fileOrDirectory) {
		if (fileOrDirectory == null)
			mappings.remove(name);
		else
			mappings.put(name, fileOrDirectory);
	}

	private Server create(String host, int port, int securePort, File keyStore, String keyStorePassword) {
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setName("IntegratedWebServer");
		pool.setDaemon(true);
		Server s = new Server(pool);
		HttpConfiguration config = new HttpConfiguration();
		config.setSendServerVersion(false);
		http = new ServerConnector(s, new HttpConnectionFactory(config));
		http.setHost(host);
		http.setPort(port);
		s.addConnector(http);
		https = null;
		if (securePort > 0) {
			HttpConfiguration secureConfig = new HttpConfiguration(config);
			SecureRequestCustomizer customizer = new SecureRequestCustomizer();
			// The certificate is self-signed for a name other than the one browsers use
			customizer.setSniHostCheck(false);
			secureConfig.addCustomizer(customizer);
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(keyStore.getPath());
			ssl.setKeyStorePassword(keyStorePassword);
			https = new ServerConnector(s, ssl, new HttpConnectionFactory(secureConfig));
			https.setHost(host);
			https.setPort(securePort);
			s.addConnector(https);
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		if (rootDirectory != null && rootDirectory.isDirectory())
			context.setBaseResourceAsPath(rootDirectory.toPath());
		context.setWelcomeFiles(new String[] { "index.html" });
		context.addFilter(new FilterHolder(new RequestFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder files = new ServletHolder("default", DefaultServlet.class);
		files.setInitParameter("dirAllowed", "false");
		context.addServlet(files, "/");
		if (acceptor != null)
			JettyWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
				container.setIdleTimeout(Duration.ofDays(1));
				for (String path : acceptor.getHandledContextPaths())
					container.addMapping(path, this::createWebSocket);
			});
		s.setHandler(context);
		return s;
	}

	private Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp) throws IOException {
		URI uri = req.getRequestURI();
		String requestURI = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		WebSocketServerComm comm = new WebSocketServerComm(req.getRemoteSocketAddress());
		// pre-check on the URI alone, then the post-check with the headers attaches the connection
		if (acceptor.isRequestURIAccepted(comm, requestURI, null) == null || acceptor.isRequestURIAccepted(comm, requestURI, req.getHeaders()) == null) {
			if (WSHelper.DEBUG)
				ILog.INFO(IntegratedWebServer.class, "Websocket refused: " + requestURI);
			resp.sendForbidden("Not accepted");
			return null;
		}
		return comm;
	}

	private class RequestFilter extends HttpFilter {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
			String path = req.getServletPath() + Objects.toString(req.getPathInfo(), "");
			if (WSHelper.DEBUG)
				ILog.INFO(IntegratedWebServer.class, req.getMethod() + " " + path + " from " + req.getRemoteAddr());
			PortConfig config = req.isSecure() ? securePortConfig : portConfig;
			if (pages != null && pages.isTargetValid(config, path)) {
				resp.setContentType("text/html;charset=utf-8");
				try {
					PrintWriter w = resp.getWriter();
					pages.print(config, w, req.getMethod(), path, req, resp);
				} catch (FileNotFoundException e) {
					if (!resp.isCommitted())
						resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
				}
				return;
			}
			if (pages != null && path.startsWith(BrowserGate.PATH)) {
				String appID = path.substring(BrowserGate.PATH.length());
				BrowserGate.AppInfo info = pages.getAppSorryInfo(appID);
				if (info == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					resp.setContentType("text/html;charset=utf-8");
					resp.getWriter().print(BrowserGate.sorryPage(appID, info));
				}
				return;
			}
			int idx = path.startsWith("/$") ? path.indexOf("/$", 2) : -1;
			if (idx > 2) {
				sendResource(req, resp, config, path.substring(2, idx), path.substring(idx + 2));
				return;
			}
			int slash = path.indexOf('/', 1);
			File mapped = mappings.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
			if (mapped != null) {
				WSHelper.sendFile(req, resp, slash < 0 ? mapped : WSHelper.resolve(mapped, path.substring(slash + 1)));
				return;
			}
			File provided = fileProvider != null ? fileProvider.getFile(path) : null;
			if (provided != null) {
				WSHelper.sendFile(req, resp, provided.isDirectory() ? new File(provided, "index.html") : provided);
				return;
			}
			if (pages != null && rootDirectory != null && path.endsWith(".html")) {
				File f = WSHelper.resolve(rootDirectory, path.substring(1));
				File custom = f != null && f.isFile() ? pages.getCustomizedAppHTML(f, path, req.getRequestURL().toString()) : null;
				if (custom != null) {
					WSHelper.sendFile(req, resp, custom);
					return;
				}
			}
			chain.doFilter(req, resp);
		}

		private void sendResource(HttpServletRequest req, HttpServletResponse resp, PortConfig config, String location, String target) throws IOException {
			File mapped = mappings.get(location);
			if (mapped != null) {
				WSHelper.sendFile(req, resp, WSHelper.resolve(mapped, target));
				return;
			}
			if (pages == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			if (pages.doAuthenticate(config, location)) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Authentication required");
				return;
			}
			Object resource = pages.getFileOrResource(location, target);
			if (resource instanceof URL url) {
				String type = req.getServletContext().getMimeType(target);
				resp.setContentType(type != null ? type : "application/octet-stream");
				try (InputStream in = url.openStream()) {
					in.transferTo(resp.getOutputStream());
				}
			} else {
				WSHelper.sendFile(req, resp, resource instanceof File file ? file : null);
			}
		}
	}

	private static boolean isBindFailure(Throwable e) {
		for (; e != null; e = e.getCause())
			if (e instanceof BindException)
				return true;
		return false;
	}

	private static void stopQuietly(Server s) {
		try {
			s.stop();
		} catch (Exception e) {
			// not started
		}
	}

	private static String externalURL(String host, int port) {
		try {
			if (host == null || InetAddress.getByName(host).isAnyLocalAddress())
				host = InetAddress.getLocalHost().getHostName();
			else if (InetAddress.getByName(host).isLoopbackAddress())
				return null;
			return "http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port + "/";
		} catch (IOException e) {
			return null;
		}
	}
}
