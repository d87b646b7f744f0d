package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;

/**
 * ConnectionLockObserver is specially used to handle the cases of ALT failing to reconnect or enter the maintenance mode.
 * lock the connection during the duration of the transaction
 */
public class ConnectionLockTransactionStateObserver implements TransactionStateObserver {
    PgConnection connection;

    /**
     * The constructor of ConnectionLockTransactionStateObserver
     *
     * @param connection PgConnection
     */
    public ConnectionLockTransactionStateObserver(PgConnection connection) {
        this.connection = connection;
    }

    @Override
    public void notifyTransactionState(char lastReceivedPacketType) {
        // Only the idle packet 'I' locks the connection, so the lock is taken at a transaction
        // boundary. The open 'T' and failed 'E' states leave the lock untouched until a later idle
        // notification.
        switch (lastReceivedPacketType) {
            case 'I': //TRANSACTION_IDLE
                this.connection.lock();
                break;
            case 'T': //TRANSACTION_OPEN
            case 'E': //TRANSACTION_FAILED
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "ConnectionLockTransactionStateObserver{"
                + "connection=" + connection
                + '}';
    }
}
