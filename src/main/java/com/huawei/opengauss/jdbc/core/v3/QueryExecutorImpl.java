package com.huawei.opengauss.jdbc.core.v3;

import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TransactionStateObserver;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.Encoding;

import java.sql.SQLException;

/**
 * One database session on one host, held as a connection of the underlying PostgreSQL driver.
 */
public class QueryExecutorImpl implements QueryExecutor {
    private static Log LOGGER = Logger.getLogger(QueryExecutorImpl.class.getName());
    private final HostSpec hostSpec;
    private final BaseConnection connection;
    private final Encoding encoding;
    private volatile HostSpec lanHostSpec;
    private volatile String postMasterStartTime;
    private volatile TransactionStateObserver observer;
    /**
     * Whether a JDBC call waits on the connection's TAC lock to run on this session.
     */
    private volatile boolean isInTacWaiting;

    /**
     * A session that was opened on the host.
     *
     * @param hostSpec the host it was opened on
     * @param connection the session
     * @throws SQLException if the session is closed already
     */
    public QueryExecutorImpl(HostSpec hostSpec, BaseConnection connection) throws SQLException {
        this.hostSpec = hostSpec;
        this.connection = connection;
        this.encoding = connection.getEncoding();
        this.lanHostSpec = hostSpec;
    }

    @Override
    public HostSpec getHostSpec() {
        return hostSpec;
    }

    @Override
    public HostSpec getLanHostSpec() {
        return lanHostSpec;
    }

    @Override
    public void setLanHostSpec(String host) {
        if (host != null) {
            lanHostSpec = new HostSpec(host, hostSpec.getPort());
        }
    }

    @Override
    public void setPostMasterStartTime(String postMasterStartTime) {
        this.postMasterStartTime = postMasterStartTime;
    }

    @Override
    public String getSocketAddress() {
        return hostSpec.toString();
    }

    @Override
    public Encoding getEncoding() {
        return encoding;
    }

    @Override
    public BaseConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error closing the session on " + hostSpec + ": " + e.getMessage());
            }
        }
    }

    /**
     * Sets the observer of the transaction state and, when it is not null, tells it the state at
     * once.
     *
     * @param observer the observer, or null for none
     */
    public void setObserver(TransactionStateObserver observer) {
        this.observer = observer;
        notifyTransactionState();
    }

    /**
     * Tells the observer, if there is one, the session's transaction state: 'I' idle, 'T' open or
     * 'E' failed.
     */
    public void notifyTransactionState() {
        TransactionStateObserver current = observer;
        if (current == null) {
            return;
        }
        switch (connection.getTransactionState()) {
            case IDLE:
                current.notifyTransactionState('I');
                break;
            case OPEN:
                current.notifyTransactionState('T');
                break;
            default:
                current.notifyTransactionState('E');
                break;
        }
    }

    public void setInTacWaiting(boolean isInTacWaiting) {
        this.isInTacWaiting = isInTacWaiting;
    }

    @Override
    public String toString() {
        return "QueryExecutorImpl{"
                + "hostSpec=" + hostSpec
                + ", lanHostSpec=" + lanHostSpec
                + ", postMasterStartTime='" + postMasterStartTime + '\''
                + ", isInTacWaiting=" + isInTacWaiting
                + '}';
    }
}
