package com.huawei.opengauss.jdbc.jdbc;

import com.huawei.opengauss.jdbc.Driver;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.opengauss.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanCallbackFunc;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.AdvisoryLock;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.GucParam;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacLock;
import com.huawei.opengauss.jdbc.jdbc.ac.util.StringUtil;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.BaseStatement;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection that the application holds. Each JDBC method runs on the session of
 * getQueryExecutor(), which TAC replaces with a new session when the node goes into maintenance.
 */
public class PgConnection implements Connection {
    private static Log LOGGER = Logger.getLogger(PgConnection.class.getName());
    private static final String QUERY_TRY_ADVISORY_LOCK = "select pg_try_advisory_lock(?)";
    private static final String QUERY_TRY_ADVISORY_LOCK_SHARED = "select pg_try_advisory_lock_shared(?)";
    private final Properties props;
    private final String url;
    private final TacLock tacLock = new TacLock();
    /**
     * The statements that the application opened, so that TAC can close them; weak, so that the
     * ones it dropped go.
     */
    private final Set<Statement> statements = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Statement, Boolean>()));
    private final AtomicInteger resetVersion = new AtomicInteger();
    private volatile QueryExecutor queryExecutor;
    private volatile FanCallbackFunc fanCallbackFunc;
    private volatile String socketAddress;
    /**
     * The backend of the session that setQueryExecutor replaced, whose advisory locks are taken
     * again.
     */
    private volatile int replacedBackendId;

    /**
     * Opens the connection. An ALT connection (enableAlt with an altClusterId) first opens its
     * cluster's GNS session when there is none, and joins the FAN tracker once its session is open.
     *
     * @param hostSpecs the hosts of the URL
     * @param user the user
     * @param database the database
     * @param info the connection properties
     * @param url the URL
     * @throws SQLException if no host accepts the connection
     */
    public PgConnection(HostSpec[] hostSpecs, String user, String database, Properties info, String url)
            throws SQLException {
        this.props = info;
        this.url = url;
        String altClusterId = info.getProperty("altClusterId");
        boolean isAlt = DBConnectionTracker.enableFan(info) && StringUtil.isNotEmpty(altClusterId);
        if (isAlt && !DBConnectionTracker.isGnsInit(altClusterId)) {
            Driver.makeGnsConnection(info);
        }
        queryExecutor = ConnectionFactoryImpl.openConnection(hostSpecs, user, database, info);
        socketAddress = queryExecutor.getSocketAddress();
        if (isAlt) {
            try {
                String[] fanInfo = ConnectionFactoryImpl.queryFanInfo(queryExecutor);
                queryExecutor.setPostMasterStartTime(fanInfo[0]);
                queryExecutor.setLanHostSpec(fanInfo[1]);
                DBConnectionTracker.recordIPMap(queryExecutor.getHostSpec(), queryExecutor.getLanHostSpec());
            } catch (IOException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Can't read the fan info of " + queryExecutor.getHostSpec() + ": " + e.getMessage());
                }
            }
            DBConnectionTracker.addConnectionItem(this, info);
        }
    }

    /**
     * Returns the session, after waiting while TAC holds the connection locked; the call then runs
     * on the session that TAC put in place.
     *
     * @return the current session
     */
    public QueryExecutor getQueryExecutor() {
        if (hasLock()) {
            QueryExecutor waiting = queryExecutor;
            setInTacWaiting(waiting, true);
            try {
                tacLock.waitOnLock();
            } catch (ALTException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(e.getMessage());
                }
            }
            setInTacWaiting(waiting, false);
        }
        return queryExecutor;
    }

    private static void setInTacWaiting(QueryExecutor queryExecutor, boolean isInTacWaiting) {
        if (queryExecutor instanceof QueryExecutorImpl) {
            ((QueryExecutorImpl) queryExecutor).setInTacWaiting(isInTacWaiting);
        }
    }

    /**
     * Returns the session without waiting; the TAC code works through it.
     *
     * @return the current session
     */
    public QueryExecutor tacGetQueryExecutor() {
        return queryExecutor;
    }

    /**
     * Puts a new session in place, with the auto-commit mode of the one it replaces, and closes the
     * replaced one.
     *
     * @param newQueryExecutor the new session
     * @throws ALTException if the auto-commit mode can't be carried over
     */
    public void setQueryExecutor(QueryExecutor newQueryExecutor) throws ALTException {
        QueryExecutor replaced = queryExecutor;
        queryExecutor = newQueryExecutor;
        replacedBackendId = replaced.getConnection().getBackendPID();
        try {
            newQueryExecutor.getConnection().setAutoCommit(replaced.getConnection().getAutoCommit());
        } catch (SQLException e) {
            throw new ALTException("Can't carry the auto-commit mode over to " + newQueryExecutor.getHostSpec(), e);
        } finally {
            replaced.close();
        }
    }

    public String getSocketAddress() {
        return socketAddress;
    }

    public void setSocketAddress(String socketAddress) {
        this.socketAddress = socketAddress;
    }

    /**
     * Sets the session's GUC parameters again on the current session.
     *
     * @param gucParams the parameters that the replaced session had set
     * @throws ALTException if one can't be set
     */
    public void setGUCParamsInConnection(List<GucParam> gucParams) throws ALTException {
        for (GucParam gucParam : gucParams) {
            try {
                tacGetQueryExecutor().getConnection().execSQLUpdate(gucParam.convertToSql());
            } catch (SQLException e) {
                throw new ALTException("Can't set the guc param " + gucParam.getName(), e);
            }
        }
    }

    /**
     * Takes again, on the current session, the advisory locks that the replaced session held.
     *
     * @param advisoryLocks the advisory locks of every session
     * @throws ALTException if one is not obtained
     */
    public void setAdvisoryLock(List<AdvisoryLock> advisoryLocks) throws ALTException {
        String replacedSessionId = String.valueOf(replacedBackendId);
        for (AdvisoryLock advisoryLock : advisoryLocks) {
            if (!replacedSessionId.equals(advisoryLock.getSessionId())) {
                continue;
            }
            long key = (Long.parseLong(advisoryLock.getClassId()) << 32) | Long.parseLong(advisoryLock.getObjId());
            String sql = "ShareLock".equals(advisoryLock.getMode())
                    ? QUERY_TRY_ADVISORY_LOCK_SHARED : QUERY_TRY_ADVISORY_LOCK;
            try (PreparedStatement statement = tacGetQueryExecutor().getConnection().prepareStatement(sql)) {
                statement.setLong(1, key);
                // Like the GUC parameters, the lock is taken without beginning a transaction.
                statement.unwrap(BaseStatement.class)
                        .executeWithFlags(org.postgresql.core.QueryExecutor.QUERY_SUPPRESS_BEGIN);
                try (ResultSet resultSet = statement.getResultSet()) {
                    if (!resultSet.next() || !resultSet.getBoolean(1)) {
                        throw new ALTException("The advisory lock " + key + " is held by another session");
                    }
                }
            } catch (SQLException e) {
                throw new ALTException("Can't take the advisory lock " + key + " again", e);
            }
        }
    }

    /**
     * Closes the statements, and so their result sets, that the application opened through this
     * connection.
     */
    public void resetStatement() {
        List<Statement> opened;
        synchronized (statements) {
            opened = new ArrayList<>(statements);
            statements.clear();
        }
        for (Statement statement : opened) {
            try {
                statement.close();
            } catch (SQLException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Error closing a statement: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Raises the connection's reset version.
     */
    public void increaseResetVersion() {
        resetVersion.incrementAndGet();
    }

    /**
     * Locks the connection for TAC: JDBC calls wait until it is unlocked.
     */
    public void lock() {
        tacLock.lock(this);
    }

    /**
     * Unlocks the connection; the waiting JDBC calls go on.
     */
    public void unlock() {
        try {
            tacLock.unlock(this);
        } catch (ALTException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(e.getMessage());
            }
        }
    }

    public boolean hasLock() {
        return tacLock.hasLock(this);
    }

    /**
     * Registers the callback that FAN events for this connection's node call.
     *
     * @param fanCallbackFunc the callback, or null for none
     */
    public void registerFanCallback(FanCallbackFunc fanCallbackFunc) {
        this.fanCallbackFunc = fanCallbackFunc;
    }

    /**
     * Calls the registered callback, if any, with this connection and the event.
     *
     * @param fanEventType the event
     */
    public void triggerFanCallback(FanEventType fanEventType) {
        FanCallbackFunc callback = fanCallbackFunc;
        if (callback == null) {
            return;
        }
        try {
            callback.call(this, fanEventType);
        } catch (ALTException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("The fan callback failed on " + fanEventType + ": " + e.getMessage());
            }
        }
    }

    public boolean isEnableFCF() {
        return DBConnectionTracker.enableFCF(props);
    }

    /**
     * Returns the URL that the connection was opened with.
     *
     * @return the URL
     * @throws SQLException never here
     */
    public String getURL() throws SQLException {
        return url;
    }

    private BaseConnection connection() {
        return getQueryExecutor().getConnection();
    }

    private <T extends Statement> T track(T statement) {
        statements.add(statement);
        return statement;
    }

    @Override
    public void close() throws SQLException {
        QueryExecutor executor = getQueryExecutor();
        DBConnectionTracker.releaseFanDbConnection(executor, props);
        executor.close();
    }

    @Override
    public void commit() throws SQLException {
        QueryExecutor executor = getQueryExecutor();
        executor.getConnection().commit();
        notifyTransactionState(executor);
    }

    @Override
    public void rollback() throws SQLException {
        QueryExecutor executor = getQueryExecutor();
        executor.getConnection().rollback();
        notifyTransactionState(executor);
    }

    /**
     * Tells the TAC observer of the session, if any, the transaction state after it ended.
     */
    private static void notifyTransactionState(QueryExecutor executor) {
        if (executor instanceof QueryExecutorImpl) {
            ((QueryExecutorImpl) executor).notifyTransactionState();
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        return track(connection().createStatement());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(connection().createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return track(connection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return track(connection().prepareStatement(sql));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return track(connection().prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return track(connection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return track(connection().prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return track(connection().prepareStatement(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return track(connection().prepareStatement(sql, columnNames));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return track(connection().prepareCall(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return track(connection().prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return track(connection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return connection().nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection().setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection().getAutoCommit();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return connection().isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection().getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        connection().setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection().isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection().setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection().setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection().clearWarnings();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection().getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection().setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection().setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return connection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection().setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        connection().rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection().releaseSavepoint(savepoint);
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection().createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return connection().isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection().setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection().setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection().getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection().getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection().createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection().createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection().setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection().getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        connection().abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection().setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection().getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return connection().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || connection().isWrapperFor(iface);
    }
}
