/*
 * The acceptor is called twice per request: without headers it only answers whether the URI would
 * be accepted, and with headers it builds a SessionTransMgr and TransactionComm and attaches the
 * socket. A reconnect query resumes a session by GUID and serial, and any other query goes through
 * findTransactionProcessor. Panel editors register in a shared map keyed by their hex hash code
 * and are found through editor= or view=. A panel= query loads a panel from the project, and
 * device-cast requests share one lazily started worker.
 */
package com.zaltenex.comm;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.ViewTransactionCommListener;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.webserver.InternalWebServer;
import com.zaltenex.webserver.Preference;
import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.server.app.SystemApp;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Singleton that starts the internal web server and routes WebSocket connections on the two zalteNex
 * paths to panel editors or views.
 */
public class WebSocketServer
{
	/**
	 * Shared by device-cast connections; reset to null when its loop returns, so the next
	 * getWorker call starts a new one.
	 */
	private static Worker worker;

	private static WebSocketServer instance;
	private static UIPanelBase deviceCastPanel;
	/**
	 * Every access to this map synchronizes on the map itself.
	 */
	private static final HashMap<String, PanelEditorTransactionProcessor> panelEditors = new HashMap<String, PanelEditorTransactionProcessor>();
	private static File projectRootDir;
	/**
	 * Serves only paths under /-JavaDoc-/ and only while a project root is known. Stripping the
	 * 11-character prefix maps "/-JavaDoc-/a/b.html" to "a/b.html" under the root, and the
	 * normalized-path check rejects anything that climbs out of the root through "..". Every other
	 * path yields null.
	 */
	private static final IWSFileProviderServer fileProvider = (relativePath) ->
	{
		if (projectRootDir != null && relativePath.startsWith("/-JavaDoc-/"))
		{
			File baseDir = projectRootDir.getAbsoluteFile();
			File file = new File(baseDir, relativePath.substring(11));
			if (file.toPath().normalize().startsWith(baseDir.toPath().normalize()))
			{
				return file;
			}
		}
		return null;
	};
	private WebSocketServerComm webSocketComm;
	private final InternalWebServer internalWebServer;
	private static final String[] handledContextPaths = { "/iizi/zalteNex.ws", "/iizi/zalteNexDV.ws" };
	private final WebSocketAcceptor acceptor = new WebSocketAcceptor()
	{
		@Override
		public String[] getHandledContextPaths()
		{
			return handledContextPaths;
		}

		@Override
		public Object isRequestURIAccepted(IWebSocketComm webSocket, String requestURI, Map<String, List<String>> httpHeaders)
		{
			// httpHeaders is null for pre-check, not null for post-check
			SessionTransMgr sessionTransMgr = null;
			int questionMarkIndex = requestURI.indexOf('?');
			if (questionMarkIndex < 0)
			{
				return null;
			}

			String contextPath = requestURI.substring(0, questionMarkIndex);
			String queryParameters = requestURI.substring(questionMarkIndex + 1);
			if (queryParameters.startsWith("reconnect=") && (contextPath.equals("/iizi/zalteNex.ws") || contextPath.equals("/iizi/zalteNexDV.ws")))
			{
				// The expected form is "reconnect=<guid>&serial=<n>". For example,
				// "reconnect=ab12&serial=7" gives guid "ab12" (from index 10 up to "&serial=") and
				// serial 7 (8 characters past it).
				int ix = queryParameters.indexOf("&serial=");
				// A missing "&serial=" or a non-numeric serial throws, and the empty catch leaves
				// sessionTransMgr null, so the request is rejected.
				try
				{
					String guid = queryParameters.substring(10, ix);
					int serial = Integer.parseInt(queryParameters.substring(ix + 8));
					if (serial > 0 && serial <= 65535)
					{
						// The pre-check only asks whether the GUID and remote address match a
						// reconnectable session; nothing is created yet.
						if (httpHeaders == null)
						{
							return SessionTransMgr.isReconnectionInstance(guid, webSocket.getRemoteAddr()) ? Boolean.TRUE : null;
						}
						sessionTransMgr = SessionTransMgr.createReconnectionInstance(webSocket.getSocketAddress(), guid, serial);
					}
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// Any processor built during the pre-check is dropped, and a new one is built in
				// the post-check.
				ITransactionProcessor transactionProcessor = findTransactionProcessor(webSocket, requestURI);
				if (transactionProcessor != null)
				{
					if (httpHeaders == null)
					{
						return Boolean.TRUE;
					}
					sessionTransMgr = new SessionTransMgr(transactionProcessor);
				}
			}
			// Non-null only in the post-check; the setWebSocket result becomes the acceptor's
			// answer.
			if (sessionTransMgr != null)
			{
				Preference preference = Preference.getInstance();
				TransactionComm connectionHandler = new TransactionComm(
					sessionTransMgr,
					preference.cacheCount, preference.cacheMin, preference.cacheMax, preference.doVerboseTrace);
				sessionTransMgr.assignTransactionComm(connectionHandler);
				return connectionHandler.setWebSocket(webSocket, null);
			}
			return null;
		}
	};

	private static int getPort()
	{
		InternalWebServer internalWebServer = InternalWebServer.getInstance();
		return (internalWebServer != null) ? internalWebServer.getWebServerPort() : 0;
	}

	public static synchronized WebSocketServer getInstance() throws Throwable
	{
		if (instance == null)
		{
			instance = new WebSocketServer();
		}
		return instance;
	}

	/**
	 * Returns the live worker or starts one on a virtual thread. startupJob runs on that thread
	 * before the loop, and only when this call creates the worker.
	 */
	public static synchronized Worker getWorker(final Runnable startupJob) throws IOException
	{
		if (worker == null)
		{
			final Worker aWorker = new Worker(null);
			worker = aWorker;
			VirtualThreads.getVirtualThreads().startThread(() ->
			{
				ILog.FINE(WebSocketServer.class, "Worker started");
				if (startupJob != null)
				{
					startupJob.run();
				}
				aWorker.process();
				// Cleared under the same class lock that getWorker holds, so any later call
				// creates a fresh worker.
				synchronized (WebSocketServer.class)
				{
					worker = null;
				}
				ILog.FINE(WebSocketServer.class, "Worker exiting");
			}, "WebSocketServer-Worker", 8);
		}
		return worker;
	}

	public static boolean isStarted()
	{
		return (getPort() != 0);
	}

	/**
	 * Returns the query fragment to use, e.g. hash 255 gives "editor=ff". It returns null when
	 * there is no port or when the key was already taken; in that case the earlier entry is still
	 * replaced.
	 */
	public static String registerTransactionProcessor(final PanelEditorTransactionProcessor transactionProcessor)
	{
		if (getPort() == 0)
		{
			return null;
		}
		String key = Integer.toHexString(transactionProcessor.hashCode());
		synchronized (panelEditors)
		{
			return (panelEditors.put(key, transactionProcessor) == null) ? "editor=" + key : null;
		}
	}

	public static void unregisterTransactionProcessor(final PanelEditorTransactionProcessor transactionProcessor)
	{
		String key = Integer.toHexString(transactionProcessor.hashCode());
		synchronized (panelEditors)
		{
			// When the key maps to another processor or to none, the code only warns and removes
			// nothing, because remove runs only after get matched.
			if (panelEditors.get(key) != transactionProcessor || panelEditors.remove(key) != transactionProcessor)
			{
				ILog.WARNING(WebSocketServer.class, "Cannot find registered transaction processor");
			}
		}
	}

	public static PanelEditorTransactionProcessor[] getPanelEditors()
	{
		synchronized (panelEditors)
		{
			return panelEditors.values().toArray(new PanelEditorTransactionProcessor[panelEditors.size()]);
		}
	}

	private WebSocketServer() throws Throwable
	{
		if (projectRootDir == null)
		{
			// If Finder's root URL yields no path, the file provider serves nothing.
			IPath path = IzClasspathContainer.pathFromURL(Finder.getRootURL());
			projectRootDir = (path != null) ? path.toFile() : null;
		}
		this.internalWebServer = InternalWebServer.getInstance();
		final ExternalBrowserPagesImpl extPages = new ExternalBrowserPagesImpl(this.internalWebServer);
		// A result of 0 is only logged as a failure, and the instance is still created; the
		// callback initializes the external pages.
		if (this.internalWebServer.startWebServer(Activator.getUserPrivateDirectory(), extPages, fileProvider, this.acceptor, (intWebServer) ->
		{
			extPages.initialize(intWebServer);
			String externalServerURL = intWebServer.getExternalServerURL();
			if (externalServerURL != null && !externalServerURL.isEmpty())
			{
				ILog.INFO(getClass(), "Web server external server URL = " + externalServerURL);
			}
		}) == 0)
		{
			ILog.SEVERE(getClass(), "Internal web server failed creation: " + this.internalWebServer.getStartFailure());
		}
	}

	public void dispose()
	{
		WebSocketServerComm localWebSocketComm = this.webSocketComm;
		if (localWebSocketComm != null)
		{
			localWebSocketComm.close();
		}
		// A missing server, or one that doesn't stop within 5000 ms, only produces a warning.
		if (this.internalWebServer == null || !this.internalWebServer.stopWebServer(5000L))
		{
			ILog.WARNING(WebSocketServer.class, "Failed to stop internal web server within 5 seconds, exiting anyway...");
		}
	}

	private ITransactionProcessor findTransactionProcessor(IWebSocketComm webSocket, String requestURI)
	{
		ILog.FINE(WebSocketServer.class, "Connection URI: " + requestURI);

		int equalsIndex = requestURI.indexOf('=');
		if (equalsIndex > 0)
		{
			String parameter = requestURI.substring(equalsIndex + 1);
			boolean isDeviceCast = requestURI.startsWith("/iizi/zalteNexDV.ws?panel=");
			// A panel= query on either path resolves a panel, and one on the device-cast path also
			// gets the shared worker, language and theme.
			if (isDeviceCast || requestURI.startsWith("/iizi/zalteNex.ws?panel="))
			{
				String panelEditorRef = null;
				String language = null;
				String theme = null;
				Worker contextWorker = null;
				if (isDeviceCast)
				{
					try
					{
						contextWorker = getWorker(null);
					}
					catch (IOException e)
					{
						ILog.SEVERE(getClass(), "Failed getting the worker", e);
						return null;
					}
				}
				{
					// Values are URL-decoded as UTF-8 and names are matched case-insensitively; a
					// pair with nothing before '=' is skipped, and a repeated name keeps its last
					// value.
					int questionMark = requestURI.indexOf('?');
					if (questionMark > 0)
					{
						String parametersString = requestURI.substring(questionMark + 1);
						for (String parameterPair : parametersString.split("&"))
						{
							equalsIndex = parameterPair.indexOf('=');
							if (equalsIndex > 0)
							{
								String value = URLDecoder.decode(parameterPair.substring(equalsIndex + 1), StandardCharsets.UTF_8);
								switch (parameterPair.substring(0, equalsIndex).toLowerCase())
								{
								case "panel":
									panelEditorRef = value;
									break;
								case "lang":
									language = value;
									break;
								case "theme":
									theme = value;
									break;
								}
							}
						}
					}
				}
				if (panelEditorRef == null)
				{
					return null;
				}
				// "*" serves the System app's DeviceCast panel, which is cached once found; while
				// it is missing, each request looks it up again.
				if (isDeviceCast && panelEditorRef.equals("*"))
				{
					if (deviceCastPanel == null)
					{
						deviceCastPanel = (UIPanelBase)SystemApp.getProperty("panel/DeviceCast", UIPanelBase.class);
						if (deviceCastPanel == null)
						{
							ILog.SEVERE(getClass(), "Panel \"DeviceCast\" not found in System app");
						}
					}
					return (deviceCastPanel != null) ? new ViewTransactionCommListener(null, deviceCastPanel, contextWorker, language, theme, true) : null;
				}
				// The panel's active editor is attached when it is a PanelEditor, otherwise null.
				if (Activator.fileToData(ProjectRootPropCnr.getAnyPropFromReference(panelEditorRef)) instanceof UIPanelBase propUIPanel)
				{
					PanelEditor panelEditor;
					{
						Object editor = PropEditorPart.getActiveEditor((GProp)propUIPanel);
						panelEditor = (editor instanceof PanelEditor) ? (PanelEditor)editor : null;
					}
					return isDeviceCast ? new ViewTransactionCommListener(panelEditor, propUIPanel, contextWorker, language, theme) : new ViewTransactionCommListener(panelEditor, propUIPanel);
				}
				ILog.WARNING(WebSocketServer.class, "Panel \"" + panelEditorRef + "\" not found for external browser view", requestURI);
				return null;
			}
			// For editor= and view=, the key is the value up to the first '&', e.g.
			// "?editor=ff&x=1" gives "ff".
			equalsIndex = parameter.indexOf('&');
			if (equalsIndex > 0)
			{
				parameter = parameter.substring(0, equalsIndex);
			}
			PanelEditorTransactionProcessor panelEditor;
			synchronized (panelEditors)
			{
				panelEditor = panelEditors.get(parameter);
			}
			if (panelEditor != null)
			{
				// editor= returns the processor only while it accepts an external browser editor,
				// and view= returns its view-only listener; the device-cast path gets null for
				// both.
				if (requestURI.startsWith("/iizi/zalteNex.ws?editor="))
				{
					if (panelEditor.canAcceptExternalBrowserEditor())
					{
						return panelEditor;
					}
				}
				else if (requestURI.startsWith("/iizi/zalteNex.ws?view="))
				{
					return panelEditor.getViewOnlyConnectionListener();
				}
			}
		}
		return null;
	}
}
