package com.galvedor.nio;

import java.util.List;
import java.util.Map;

/**
 * Decides the websocket upgrade requests on a set of context paths.
 */
public abstract class WebSocketAcceptor {
	/**
	 * @return the context paths (without query string) whose upgrade requests this acceptor decides
	 */
	public abstract String[] getHandledContextPaths();

	/**
	 * Called twice per upgrade request: first with httpHeaders null (pre-check, a non-null result means the
	 * request can be accepted), then with the request headers (post-check, the result is the object that
	 * handles the connection; null refuses it).
	 *
	 * @param webSocket the connection that is being set up
	 * @param requestURI the raw path with its query string, e.g. "/iizi/zalteNex.ws?editor=1a2b"
	 * @param httpHeaders the upgrade request headers, or null for the pre-check
	 * @return null to refuse the request
	 */
	public abstract Object isRequestURIAccepted(IWebSocketComm webSocket, String requestURI, Map<String, List<String>> httpHeaders);
}
