package com.galvedor;

import java.net.Proxy;
import java.net.URL;

/**
 * Configures outgoing web-service connections of the platform the code runs in.
 */
public interface IWebServiceEngine {

	/** The proxy to use for the URL, {@link Proxy#NO_PROXY} for a direct connection. */
	Proxy getProxy(URL url);
}
