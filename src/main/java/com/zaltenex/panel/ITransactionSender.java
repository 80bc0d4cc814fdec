/*
 * Single-method callback type taking a SendTransaction, implementable by a lambda or method
 * reference.
 */
package com.zaltenex.panel;

import com.galvedor.SendTransaction;

@FunctionalInterface
public interface ITransactionSender {
    void sendTransaction(SendTransaction sendTransaction);
}
