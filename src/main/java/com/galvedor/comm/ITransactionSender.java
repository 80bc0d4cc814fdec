package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Sends transactions to a client.
 */
@FunctionalInterface
public interface ITransactionSender {
	void sendTransaction(SendTransaction sendTransaction);
}
