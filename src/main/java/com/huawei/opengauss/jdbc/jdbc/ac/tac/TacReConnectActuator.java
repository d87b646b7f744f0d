/*
 * Rebuilds the server sessions of existing PgConnection objects for one cluster id, then releases
 * connections that were held locked. reConnect runs a fixed sequence: it cleans old tracked
 * connections, fetches the stored properties, reconnects each listed connection, unlocks the
 * unlock list, and finally unlocks the suspended connections. For each connection, its URL is
 * parsed using the stored properties as defaults, a new QueryExecutor is opened and swapped in,
 * and the saved GUC parameters and advisory locks are applied again. A failed rebuild is logged
 * and the loop moves on.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.Driver;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;
import com.huawei.opengauss.jdbc.util.PSQLException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Use the TacReConnectActuator to handle the process of refreshing the connection.
 * tacReConnectInfoList: Reconnection information list. A tacReConnectInfo object contains a pgConnection and its
 * corresponding GUC parameters and advisory locks.
 */

public class TacReConnectActuator {
    private static Log LOGGER = Logger.getLogger(TacReConnectActuator.class.getName());
    private final String altClusterId;
    /**
     * Connections whose server session is replaced, each carrying the GUC parameters and advisory
     * locks to reapply.
     */
    private final List<TacReConnectInfo> tacReConnectInfoList;
    /**
     * Connections that are only unlocked and not reconnected; this list may be null or empty.
     */
    private final List<TacReConnectInfo> tacUnlockList;

    /**
     * Save reconnection list
     *
     * @param tacReConnectInfoList reconnection list
     * @param tacUnlockList need unlock list
     * @param altClusterId altClusterId
     */
    public TacReConnectActuator(List<TacReConnectInfo> tacReConnectInfoList, List<TacReConnectInfo> tacUnlockList,
            String altClusterId) {
        // The lists are stored by reference, so later changes the caller makes to them are visible
        // here.
        this.tacReConnectInfoList = tacReConnectInfoList;
        this.tacUnlockList = tacUnlockList;
        this.altClusterId = altClusterId;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public List<TacReConnectInfo> getTacReConnectInfoList() {
        return tacReConnectInfoList;
    }

    /**
     * Start ALT reconnection and set GUC parameters and AdvisoryLock
     */
    public void reConnect() {
        TacTracker.cleanOldConnections(altClusterId);
        Properties gnsProperties = TacTracker.getGnsProperties(altClusterId);
        // Reconnection finishes before any unlock step runs, so a connection held locked is
        // released only after its new executor and settings are in place.
        reconnectToDN(gnsProperties);
        unlockPgConn();
        TacTracker.unlockSuspendConn(altClusterId);
    }

    /**
     * Start ALT reconnection and set GUC parameters and AdvisoryLock
     *
     * @param props connection configuration information
     */
    private void reconnectToDN(Properties props) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("begin reconnect to DN, the size of DN is " + tacReConnectInfoList.size());
        }
        for (TacReConnectInfo tacReConnectInfo : tacReConnectInfoList) {
            // The timeout is checked before each connection; once it is reached, the remaining
            // connections keep their old executor and are also never passed to
            // DBConnectionTracker.
            if (TacTracker.tacIsTimeOut(altClusterId)) {
                break;
            }
            PgConnection con = tacReConnectInfo.getPgConnection();
            // The connection's own URL is parsed with the cluster properties as defaults, so URL
            // values take precedence for each connection.
            Properties properties = parseURL(con, props);
            // Mark this connection as a TAC reconnection
            properties.setProperty("TacRetry", "true");
            properties.setProperty("altClusterId", altClusterId);
            try {
                // The executor is replaced first, then the socket address is read from it, and the
                // saved GUC parameters and locks are applied to the new session; if building the
                // executor throws, none of these later steps run.
                QueryExecutor newQE = buildNewQueryExecutor(properties);
                con.setQueryExecutor(newQE);
                con.setSocketAddress(newQE.getSocketAddress());
                con.setGUCParamsInConnection(tacReConnectInfo.getGucParams());
                con.setAdvisoryLock(tacReConnectInfo.getAdvisoryLocks());
            } catch (ALTException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("ReConnect fail, The connection " + con.getSocketAddress()
                            + " loses the ALT feature and becomes a normal connection.");
                }
            }
            // Registration with the tracker runs whether the rebuild succeeded or failed, using
            // the properties stamped with TacRetry and altClusterId.
            DBConnectionTracker.addConnectionItem(con, properties);
        }
        LOGGER.info("DN reconnection completed");
    }

    private void unlockPgConn() {
        // Returns early on a null or empty list, so a plain reconnect with nothing to unlock skips
        // the logging.
        if (tacUnlockList == null || tacUnlockList.isEmpty()) {
            return;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("begin unlockConn, the size of ConnectInfo is " + tacUnlockList.size());
        }
        for (TacReConnectInfo tacReConnectInfo : tacUnlockList) {
            PgConnection con = tacReConnectInfo.getPgConnection();
            // unlock connection
            TacTracker.unlockPgConnection(con);
        }
        LOGGER.info("CN/DN unlock completed");
    }

    private String getURL(PgConnection pgConnection) {
        String url = "";
        try {
            // If reading the URL fails, the empty string is kept and passed on to Driver.parseURL.
            url = pgConnection.getURL();
        } catch (SQLException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("can't get url from pgConnection");
            }
        }
        return url;
    }

    private Properties parseURL(PgConnection pgConnection, Properties defaultProperties) {
        String url = getURL(pgConnection);
        try {
            Properties properties = Driver.parseURL(url, defaultProperties);
            // A null parse result becomes an empty Properties, which drops the defaults; on a
            // parse error the defaults are returned unchanged.
            return (properties != null) ? properties : new Properties();
        } catch (PSQLException e) {
            return defaultProperties;
        }
    }

    /**
     * Re-establish a connection to the database node.
     *
     * @param properties connection information
     * @return Get the database connection after refreshing the member variable
     * @throws ALTException Throw an exception if ALT fails
     */
    private QueryExecutor buildNewQueryExecutor(Properties properties) throws ALTException {
        HostSpec[] urlHostSpecs = Driver.getURLHostSpecs(properties);
        String user = Driver.GetUser(properties);
        String database = Driver.GetDatabase(properties);
        QueryExecutor queryExecutor = null;
        try {
            // The TacRetry flag is set again here, so the opened session is marked as a retry
            // regardless of what the caller put in the properties.
            properties.setProperty("TacRetry", "true");
            queryExecutor =
                    ConnectionFactoryImpl.openConnection(
                            urlHostSpecs,
                            user,
                            database,
                            properties);
            String[] queryFanInfo = ConnectionFactoryImpl.queryFanInfo(queryExecutor);
            // The fan info array is read from the front: the first element is the postmaster start
            // time and the second is the LAN host spec; pollFirst yields null for any missing
            // element instead of throwing.
            ArrayDeque<String> infos = new ArrayDeque<>(Arrays.asList(queryFanInfo));
            queryExecutor.setPostMasterStartTime(infos.pollFirst());
            queryExecutor.setLanHostSpec(infos.pollFirst());
            // Records the mapping from the address that was connected to the LAN address reported
            // by the server.
            DBConnectionTracker.recordIPMap(queryExecutor.getHostSpec(), queryExecutor.getLanHostSpec());
            return queryExecutor;
        } catch (SQLException sqlException) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("can't build new queryExecutor with DN :" + Arrays.toString(urlHostSpecs));
            }
        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("can't queryFanInfo from database");
            }
        }
        // Every SQL or IO failure ends here, and a session opened before it is closed. The host
        // list is read again from the properties for the message.
        if (queryExecutor != null) {
            queryExecutor.close();
        }
        // The thrown exception carries no cause, so the underlying SQL or IO error appears only in
        // the warning logged above.
        throw new ALTException("can't build new queryExecutor, check dns ip and port :" + Arrays.toString(
                Driver.getURLHostSpecs(properties)));
    }

    @Override
    public String toString() {
        return "TacReConnectActuator{"
                + "altClusterId='" + altClusterId + '\''
                + ", tacReConnectInfoList=" + tacReConnectInfoList
                + ", tacUnlockList=" + tacUnlockList
                + '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof TacReConnectActuator)) {
            return false;
        }

        TacReConnectActuator that = (TacReConnectActuator) o;

        // Both lists are compared by content through Objects.equals, so two actuators for the same
        // cluster id with equal lists are equal.
        return Objects.equals(altClusterId, that.altClusterId)
                && Objects.equals(tacReConnectInfoList, that.tacReConnectInfoList)
                && Objects.equals(tacUnlockList, that.tacUnlockList);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(altClusterId, tacReConnectInfoList, tacUnlockList);
    }
}
