package com.galvedor.nio;

import java.net.InetSocketAddress;

/**
 * One websocket connection as the transaction layer sees it.
 */
public interface IWebSocketComm {
	/**
	 * @return the remote IP address as text, e.g. "127.0.0.1"
	 */
	String getRemoteAddr();

	/**
	 * @return the remote socket address
	 */
	InetSocketAddress getSocketAddress();

	/**
	 * Sends one binary message; messages leave in the order of the calls.
	 *
	 * @return false when the connection is not open
	 */
	boolean sendBinary(byte[] data);

	/**
	 * Sends one text message.
	 *
	 * @return false when the connection is not open
	 */
	boolean sendText(String text);

	/**
	 * Closes the connection with a websocket status code (1000 normal) and reason.
	 */
	void close(int statusCode, String reason);
}
