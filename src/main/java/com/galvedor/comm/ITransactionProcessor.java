package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;

/**
 * The endpoint of a client session: gets its transactions and the changes of its connection.
 */
public interface ITransactionProcessor {
	/**
	 * The client of a new session is connected.
	 */
	void onConnection(SessionTransMgr stm);

	/**
	 * A transaction from the client, in the order sent, on the connection's thread.
	 */
	void processTransaction(SessionTransMgr stm, ReadTransaction rt);

	/**
	 * The connection was lost; the client may reconnect within {@link SessionTransMgr#RECONNECT_TIMEOUT_MS}.
	 */
	void onPause(SessionTransMgr stm);

	/**
	 * The client reconnected; stm is the session's new manager and replaces the previous one.
	 */
	void onReconnected(SessionTransMgr stm);

	/**
	 * The session ended from the client's side: it closed, or did not reconnect in time.
	 */
	void onDisposed(SessionTransMgr stm);
}
