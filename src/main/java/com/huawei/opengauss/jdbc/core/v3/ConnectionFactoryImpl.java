package com.huawei.opengauss.jdbc.core.v3;

import com.huawei.opengauss.jdbc.PGProperty;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.SetupQueryRunner;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTracker;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.GT;
import com.huawei.opengauss.jdbc.util.HostSpec;
import com.huawei.opengauss.jdbc.util.PSQLException;
import com.huawei.opengauss.jdbc.util.PSQLState;

import org.postgresql.core.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Opens the database sessions, through the PostgreSQL driver.
 */
public class ConnectionFactoryImpl {
    private static Log LOGGER = Logger.getLogger(ConnectionFactoryImpl.class.getName());
    private static final org.postgresql.Driver PG_DRIVER = new org.postgresql.Driver();
    private static final String QUERY_FAN_INFO = "select pg_postmaster_start_time(), host(inet_server_addr())";

    /**
     * Opens a session on the first host that accepts. With FCF, the hosts that FAN reports down
     * or FCF-inactive are tried last, and a host that can't be reached is reported down. With
     * TAC, a host whose node is in TAC is connected to only after the TAC ends, unless this open
     * is the TAC's own (TacRetry).
     *
     * @param hostSpecs the hosts, in the order of the URL
     * @param user the user
     * @param database the database
     * @param info the connection properties
     * @return the session
     * @throws SQLException the error of the last host tried, when none accepts
     */
    public static QueryExecutor openConnection(HostSpec[] hostSpecs, String user, String database,
            Properties info) throws SQLException {
        boolean isFcf = DBConnectionTracker.enableFCF(info);
        boolean isSuspendInTac = DBConnectionTracker.enableTAC(info) && !"true".equals(info.getProperty("TacRetry"));
        Properties sessionInfo = new Properties();
        sessionInfo.setProperty("user", user);
        sessionInfo.setProperty("password", PGProperty.PASSWORD.get(info));
        SQLException lastException = null;
        for (HostSpec hostSpec : isFcf ? orderByFcfStatus(hostSpecs) : Arrays.asList(hostSpecs)) {
            if (isSuspendInTac && DBConnectionTracker.getNodeTacStatus(hostSpec)) {
                suspendUntilTacEnds(hostSpec);
            }
            try {
                BaseConnection connection = (BaseConnection) PG_DRIVER.connect(
                        "jdbc:postgresql://" + hostSpec + "/" + database, sessionInfo);
                return new QueryExecutorImpl(hostSpec, connection);
            } catch (SQLException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Can't connect to " + hostSpec + ": " + e.getMessage());
                }
                // Class 08 is a connection exception: the host can't be reached.
                if (isFcf && e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                    DBConnectionTracker.reportDBNodeStatus(hostSpec, FanDBNodeStatus.DOWN);
                }
                lastException = e;
            }
        }
        if (lastException == null) {
            throw new PSQLException(GT.tr("No host to connect to."), PSQLState.CONNECTION_UNABLE_TO_CONNECT);
        }
        throw lastException;
    }

    private static List<HostSpec> orderByFcfStatus(HostSpec[] hostSpecs) {
        List<HostSpec> ordered = new ArrayList<>();
        List<HostSpec> unavailable = new ArrayList<>();
        for (HostSpec hostSpec : hostSpecs) {
            if (DBConnectionTracker.getFcfActiveStatus(hostSpec)
                    && DBConnectionTracker.getDBNodeStatusByHost(hostSpec) != FanDBNodeStatus.DOWN) {
                ordered.add(hostSpec);
            } else {
                unavailable.add(hostSpec);
            }
        }
        ordered.addAll(unavailable);
        return ordered;
    }

    /**
     * Waits until TacTracker.unlockSuspendConn wakes the connection queued for the host.
     */
    private static void suspendUntilTacEnds(HostSpec hostSpec) {
        Object monitor = new Object();
        // The monitor is held from queueing to waiting, so the wake-up can't come in between.
        synchronized (monitor) {
            if (TacTracker.suspendOnInitConn(hostSpec, monitor, DBConnectionTracker.getAltClusterIdByHostSpec(hostSpec))) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("tac: " + hostSpec + " is in TAC, the new connection waits until it ends");
                }
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Reads what FAN needs of the server that the session runs on.
     *
     * @param queryExecutor the session
     * @return the postmaster start time and the server's own IP address, null when it has none
     * @throws SQLException if the query fails
     * @throws IOException if the answer can't be decoded
     */
    public static String[] queryFanInfo(QueryExecutor queryExecutor) throws SQLException, IOException {
        byte[][] row = SetupQueryRunner.runForList(queryExecutor, QUERY_FAN_INFO, true).get(0);
        String[] fanInfo = new String[row.length];
        for (int i = 0; i < row.length; i++) {
            fanInfo[i] = row[i] == null ? null : queryExecutor.getEncoding().decode(row[i]);
        }
        return fanInfo;
    }
}
