package com.huawei.opengauss.jdbc;

import static org.junit.Assert.assertTrue;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTracker;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

import stubs.GnsServer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The database nodes from system properties, and a GNS stand-in whose session each test ends.
 */
public abstract class AltTestSupport {
    protected static final String HOST = System.getProperty("db.host", "127.0.0.1");
    protected static final int PORT = Integer.getInteger("db.port", 5432);
    protected static final int PORT2 = Integer.getInteger("db.port2", 5433);
    protected static final String DATABASE = System.getProperty("db.name", "test");
    protected static final String USER = System.getProperty("db.user", "postgres");
    protected static final String NODE1 = HOST + ":" + PORT;
    protected static final String NODE2 = HOST + ":" + PORT2;

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    protected GnsServer gns;
    /**
     * Each test has its own cluster: the trackers are process-wide.
     */
    protected final String clusterId = "cluster-" + UUID.randomUUID();
    private final List<Connection> opened = new ArrayList<>();

    protected static String plainUrl(String hosts) {
        return "jdbc:opengauss://" + hosts + "/" + DATABASE;
    }

    /**
     * Starts a GNS stand-in with NODE1 as master (status 1) and NODE2 as standby (status 2).
     */
    protected void startGns(int clusterType) throws IOException {
        gns = new GnsServer(0, clusterType, NODE1 + ":1", NODE2 + ":2");
    }

    protected String altUrl(String hosts, String altLevel) {
        return plainUrl(hosts) + "?enableAlt=true&altLevel=" + altLevel + "&altClusterId=" + clusterId
                + "&gnsServers=" + HOST + ":" + (gns == null ? 1 : gns.getPort());
    }

    /**
     * Opens an ALT connection with the user in its URL and no password.
     */
    protected Connection connect(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url + "&user=" + USER);
        opened.add(connection);
        return connection;
    }

    /**
     * Ends the test's TAC and GNS session, closes its sessions and drops its cluster, so that the
     * tracker pool is free for the next test.
     */
    @After
    public void endGnsSession() throws InterruptedException {
        TacTracker.stopTac(clusterId);
        for (Connection connection : opened) {
            try {
                connection.unwrap(PgConnection.class).tacGetQueryExecutor().close();
            } catch (SQLException e) {
                // closed already
            }
        }
        if (gns != null) {
            gns.close();
        }
        waitFor(() -> DBConnectionTracker.getSingleThreadPoolExecutor().getActiveCount() == 0, 20000);
        DBConnectionTracker.getSingleClusterManager().remove(clusterId);
    }

    protected static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    protected static String query(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(1);
        }
    }
}
