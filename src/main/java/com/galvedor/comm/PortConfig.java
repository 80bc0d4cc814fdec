package com.galvedor.comm;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A port of the web server (plain or secure) and the names by which a remote browser reached it.
 */
public class PortConfig {
	private final boolean secure;
	private final int port;

	public PortConfig(boolean secure, int port) {
		this.secure = secure;
		this.port = port;
	}

	/**
	 * @return e.g. "http://localhost:18080"
	 */
	public String getRemoteProtocolServerNameAndPort(HttpServletRequest req) {
		return (secure ? "https://" : "http://") + getRemoteServerNameAndPort(req, false);
	}

	/**
	 * The host and port from the request (its Host header), e.g. "192.168.1.5:18080".
	 *
	 * @param withDefaultPort false leaves out port 80 for http and 443 for https
	 */
	public String getRemoteServerNameAndPort(HttpServletRequest req, boolean withDefaultPort) {
		String name = req.getServerName();
		if (name.indexOf(':') >= 0 && !name.startsWith("["))
			name = "[" + name + "]";
		int p = req.getServerPort() > 0 ? req.getServerPort() : port;
		return withDefaultPort || p != (secure ? 443 : 80) ? name + ":" + p : name;
	}
}
