package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.nio.IWebSocketComm;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;

/**
 * The server end of one websocket connection on Jetty. Its events go to the {@link TransactionComm} that
 * {@link TransactionComm#setWebSocket} attached.
 */
public class WebSocketServerComm implements IWebSocketComm, Session.Listener.AutoDemanding {
	private final InetSocketAddress remote;
	private final AtomicBoolean ended = new AtomicBoolean();
	private volatile Session session;
	volatile TransactionComm transactionComm;

	public WebSocketServerComm(SocketAddress remote) {
		this.remote = remote instanceof InetSocketAddress isa ? isa : null;
	}

	@Override
	public String getRemoteAddr() {
		return remote == null ? null : remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
	}

	@Override
	public InetSocketAddress getSocketAddress() {
		return remote;
	}

	@Override
	public synchronized boolean sendBinary(byte[] data) {
		Session s = session;
		if (s == null || !s.isOpen())
			return false;
		// Queued by Jetty in call order; the lock keeps that order between threads
		s.sendBinary(ByteBuffer.wrap(data), Callback.NOOP);
		return true;
	}

	@Override
	public synchronized boolean sendText(String text) {
		Session s = session;
		if (s == null || !s.isOpen())
			return false;
		s.sendText(text, Callback.NOOP);
		return true;
	}

	@Override
	public void close(int statusCode, String reason) {
		Session s = session;
		if (s != null)
			s.close(statusCode, reason, Callback.NOOP);
	}

	/**
	 * Closes the connection normally.
	 */
	public void close() {
		close(StatusCode.NORMAL, null);
	}

	@Override
	public void onWebSocketOpen(Session s) {
		session = s;
		TransactionComm tc = transactionComm;
		if (tc != null)
			tc.opened();
	}

	@Override
	public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
		byte[] data = new byte[payload.remaining()];
		payload.get(data);
		TransactionComm tc = transactionComm;
		try {
			if (tc != null)
				tc.received(data);
		} finally {
			callback.succeed();
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason, Callback callback) {
		// 1000 (closed by the client) and 1001 (page left, server stopping) end the session; anything else
		// is a lost connection
		end(statusCode == StatusCode.NORMAL || statusCode == StatusCode.SHUTDOWN);
		callback.succeed();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		ILog.FINE(WebSocketServerComm.class, "Websocket error from " + getRemoteAddr() + ": " + cause);
		end(false);
	}

	private void end(boolean normal) {
		session = null;
		TransactionComm tc = transactionComm;
		if (ended.compareAndSet(false, true) && tc != null)
			tc.closed(normal);
	}
}
