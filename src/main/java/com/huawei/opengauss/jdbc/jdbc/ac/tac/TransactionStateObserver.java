package com.huawei.opengauss.jdbc.jdbc.ac.tac;

/**
 * The observer able to notify transaction state.
 *
 */
public interface TransactionStateObserver {
    /**
     * Notifies the observer of the current transaction state.
     *
     * @param txState The current transaction state
     */
    void notifyTransactionState(char txState);
}
