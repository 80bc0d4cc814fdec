package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Carries the transactions of a {@link SessionTransMgr} over one websocket connection.
 * <p>
 * Protocol: every binary message is one transaction, both ways. A new session first gets the text message
 * "session=&lt;id&gt;". The server's transactions are numbered 1..65535 (then 1 again) in the order
 * sent within the session, so a client knows the serial of the last one it got without a header. A client
 * that lost its connection reconnects to "?reconnect=&lt;id&gt;&amp;serial=&lt;last serial received&gt;";
 * the transactions after that serial are sent again from the cache, which holds the last sent ones: at
 * most cacheCount, and beyond the cacheMin newest ones at most cacheMax bytes.
 */
public class TransactionComm {
	private record Sent(int serial, byte[] data) {
	}

	private final SessionTransMgr session;
	private final int cacheCount, cacheMin, cacheMax;
	private final boolean doVerboseTrace;
	private final ArrayDeque<Sent> cache = new ArrayDeque<>();
	private long cacheBytes;
	private int serial;
	/** On open, the cached transactions after this serial are sent; -1: none, 0: all. */
	private int resendAfter;
	private boolean open, newSession = true;
	private IWebSocketComm webSocket;
	private Executor executor;

	public TransactionComm(SessionTransMgr session, int cacheCount, int cacheMin, int cacheMax, boolean doVerboseTrace) {
		this.session = session;
		this.cacheCount = Math.clamp(cacheCount, 1, 65535);
		this.cacheMin = cacheMin;
		this.cacheMax = cacheMax;
		this.doVerboseTrace = doVerboseTrace;
	}

	/**
	 * Attaches the connection; its events then come here.
	 *
	 * @param executor runs the received transactions in order, or null to run them on the connection's
	 *            thread
	 * @return this, the handler of the connection
	 */
	public Object setWebSocket(IWebSocketComm webSocket, Executor executor) {
		synchronized (this) {
			this.webSocket = webSocket;
			this.executor = executor;
		}
		if (webSocket instanceof WebSocketServerComm wsc)
			wsc.transactionComm = this;
		return this;
	}

	/**
	 * Sends a transaction, or keeps it for the next connection while none is open.
	 */
	public synchronized void send(byte[] data) {
		serial = serial % 65535 + 1;
		cache.addLast(new Sent(serial, data));
		cacheBytes += data.length;
		while (cache.size() > cacheCount || (cache.size() > cacheMin && cacheBytes > cacheMax))
			cacheBytes -= cache.removeFirst().data.length;
		if (open) {
			if (doVerboseTrace)
				ILog.INFO(TransactionComm.class, "Session " + session.getSessionID() + ": send #" + serial + ", " + data.length + " bytes");
			webSocket.sendBinary(data);
		}
	}

	/**
	 * @return whether a client that received up to this serial can go on from this cache
	 */
	public synchronized boolean canResume(int lastReceived) {
		if (lastReceived == serial)
			return true;
		for (Sent s : cache)
			if (s.serial == lastReceived)
				return true;
		return false;
	}

	/**
	 * Takes the cache and numbering of the session's previous connection, to send what the client missed
	 * after lastReceived once this connection opens.
	 */
	public void takeOver(TransactionComm previous, int lastReceived) {
		synchronized (previous) {
			synchronized (this) {
				for (Sent s : previous.cache)
					cache.addLast(s);
				cacheBytes = previous.cacheBytes;
				serial = previous.serial;
				resendAfter = lastReceived == serial ? -1 : lastReceived;
				newSession = false;
			}
		}
	}

	/**
	 * Closes the connection normally.
	 */
	public void close() {
		IWebSocketComm ws;
		synchronized (this) {
			open = false;
			ws = webSocket;
		}
		if (ws != null)
			ws.close(1000, null);
	}

	void opened() {
		synchronized (this) {
			if (newSession)
				webSocket.sendText("session=" + session.getSessionID());
			boolean send = resendAfter == 0;
			for (Iterator<Sent> i = cache.iterator(); resendAfter >= 0 && i.hasNext();) {
				Sent s = i.next();
				if (send)
					webSocket.sendBinary(s.data);
				send |= s.serial == resendAfter;
			}
			resendAfter = -1;
			open = true;
		}
		session.opened(webSocket.getRemoteAddr(), !newSession);
	}

	void received(byte[] data) {
		if (doVerboseTrace)
			ILog.INFO(TransactionComm.class, "Session " + session.getSessionID() + ": received " + data.length + " bytes");
		Executor ex = executor;
		ReadTransaction rt = new ReadTransaction(data);
		if (ex != null)
			ex.execute(() -> session.received(rt));
		else
			session.received(rt);
	}

	void closed(boolean normal) {
		synchronized (this) {
			open = false;
		}
		session.closed(this, normal);
	}
}
