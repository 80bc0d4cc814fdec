package com.galvedor.comm.session;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.comm.TransactionComm;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client session: sends and receives its transactions through the {@link TransactionComm} of its
 * current connection and tells its {@link ITransactionProcessor} about connection changes. A lost
 * connection pauses the session; the client may reconnect from the same address within
 * {@link #RECONNECT_TIMEOUT_MS}, which gives the session a new manager ({@link #createReconnectionInstance}).
 */
public class SessionTransMgr implements ITransactionSender {
	/** How long a paused session waits for its client to reconnect. */
	public static final long RECONNECT_TIMEOUT_MS = 60_000L;

	/** The live and paused sessions by ID. */
	private static final ConcurrentHashMap<String, SessionTransMgr> sessions = new ConcurrentHashMap<>();

	private final ITransactionProcessor processor;
	private final String sessionID;
	private final SessionTransMgr previous;
	private final int resumeSerial;
	private TransactionComm comm;
	private SessionTransMgr successor;
	private String remoteAddr;
	private boolean connected, disposed;
	private int pauses;

	public SessionTransMgr(ITransactionProcessor processor) {
		this(processor, UUID.randomUUID().toString().replace("-", ""), null, 0);
	}

	private SessionTransMgr(ITransactionProcessor processor, String sessionID, SessionTransMgr previous, int resumeSerial) {
		this.processor = processor;
		this.sessionID = sessionID;
		this.previous = previous;
		this.resumeSerial = resumeSerial;
		this.remoteAddr = previous != null ? previous.remoteAddr : null;
	}

	/**
	 * @return whether the session with this ID exists and its client had this remote address
	 */
	public static boolean isReconnectionInstance(String guid, String remoteAddr) {
		SessionTransMgr s = sessions.get(guid);
		return s != null && s.canReconnectFrom(remoteAddr);
	}

	/**
	 * Creates the manager that takes the session over for a client reconnecting from address, having
	 * received the transactions up to serial.
	 *
	 * @return null when there is no such session, the address differs or the transactions after serial are
	 *         no longer cached
	 */
	public static SessionTransMgr createReconnectionInstance(InetSocketAddress address, String guid, int serial) {
		synchronized (sessions) {
			SessionTransMgr old = sessions.get(guid);
			if (old == null || address == null || address.getAddress() == null || !old.canReconnectFrom(address.getAddress().getHostAddress()))
				return null;
			TransactionComm oldComm;
			synchronized (old) {
				oldComm = old.comm;
			}
			if (!oldComm.canResume(serial))
				return null;
			SessionTransMgr successor = new SessionTransMgr(old.processor, guid, old, serial);
			synchronized (old) {
				old.successor = successor;
				old.connected = false;
			}
			sessions.put(guid, successor);
			// A client that knows its connection is broken may come back before the server notices
			oldComm.close();
			successor.waitForReconnection();
			return successor;
		}
	}

	private synchronized boolean canReconnectFrom(String addr) {
		return !disposed && successor == null && comm != null && remoteAddr != null && remoteAddr.equals(addr);
	}

	/**
	 * Sets the connection of this manager; a reconnection instance first takes over what the previous
	 * connection had sent.
	 */
	public void assignTransactionComm(TransactionComm transactionComm) {
		if (previous == null) {
			synchronized (this) {
				comm = transactionComm;
			}
			return;
		}
		// Under the previous connection's lock, so that no transaction sent meanwhile is lost
		synchronized (previous.comm) {
			transactionComm.takeOver(previous.comm, resumeSerial);
			synchronized (this) {
				comm = transactionComm;
			}
		}
	}

	/**
	 * @return the session ID, also the "reconnect=" value of the client
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @return whether the client is connected now
	 */
	public boolean isConnected() {
		SessionTransMgr next;
		synchronized (this) {
			if ((next = successor) == null)
				return connected && !disposed;
		}
		return next.isConnected();
	}

	/**
	 * Sends a transaction to the client; while the connection is lost it is kept for the reconnection.
	 */
	@Override
	public void sendTransaction(SendTransaction st) {
		SessionTransMgr next;
		TransactionComm tc;
		synchronized (this) {
			next = successor;
			tc = disposed ? null : comm;
		}
		if (tc == null) {
			if (next != null)
				next.sendTransaction(st);
			return;
		}
		// Until the successor has taken over this connection's cache, the transaction goes into that cache
		synchronized (tc) {
			synchronized (this) {
				next = successor;
			}
			if (next == null || !next.hasComm()) {
				tc.send(st.toByteArray());
				return;
			}
		}
		next.sendTransaction(st);
	}

	private synchronized boolean hasComm() {
		return comm != null;
	}

	/**
	 * Ends the session from this side, without calling the processor back.
	 *
	 * @param closeConnection true to close the client's connection too
	 */
	public void dispose(boolean closeConnection) {
		SessionTransMgr next;
		TransactionComm tc;
		synchronized (this) {
			if ((next = successor) == null) {
				if (disposed)
					return;
				disposed = true;
				connected = false;
			}
			tc = comm;
		}
		if (next != null) {
			next.dispose(closeConnection);
			return;
		}
		sessions.remove(sessionID, this);
		if (closeConnection && tc != null)
			tc.close();
	}

	/**
	 * Called by the {@link TransactionComm} when its connection opened.
	 */
	public void opened(String remoteAddress, boolean reconnected) {
		synchronized (this) {
			if (disposed || successor != null)
				return;
			connected = true;
			remoteAddr = remoteAddress;
		}
		if (!reconnected)
			sessions.put(sessionID, this);
		try {
			if (reconnected)
				processor.onReconnected(this);
			else
				processor.onConnection(this);
		} catch (RuntimeException e) {
			ILog.SEVERE(SessionTransMgr.class, "Session " + sessionID + ": connection handling failed", e);
		}
	}

	/**
	 * Called by the {@link TransactionComm} with a transaction from the client.
	 */
	public void received(ReadTransaction rt) {
		synchronized (this) {
			if (disposed || successor != null)
				return;
		}
		try {
			processor.processTransaction(this, rt);
		} catch (RuntimeException e) {
			ILog.SEVERE(SessionTransMgr.class, "Session " + sessionID + ": transaction processing failed", e);
		}
	}

	/**
	 * Called by the {@link TransactionComm} when its connection closed: normally (the session ends) or not
	 * (the session pauses).
	 */
	public void closed(TransactionComm transactionComm, boolean normal) {
		synchronized (this) {
			if (disposed || successor != null || transactionComm != comm)
				return;
			connected = false;
			if (normal)
				disposed = true;
		}
		if (normal) {
			end();
		} else {
			processor.onPause(this);
			waitForReconnection();
		}
	}

	private void waitForReconnection() {
		int pause;
		synchronized (this) {
			pause = ++pauses;
		}
		Thread.ofVirtual().name("SessionTransMgr-reconnect-" + sessionID).start(() -> {
			try {
				Thread.sleep(RECONNECT_TIMEOUT_MS);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (connected || disposed || successor != null || pause != pauses)
					return;
				disposed = true;
			}
			end();
		});
	}

	private void end() {
		sessions.remove(sessionID, this);
		try {
			processor.onDisposed(this);
		} catch (RuntimeException e) {
			ILog.SEVERE(SessionTransMgr.class, "Session " + sessionID + ": dispose handling failed", e);
		}
	}
}
