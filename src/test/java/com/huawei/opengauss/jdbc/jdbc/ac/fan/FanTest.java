/*
 * Drives the FAN side of ALT connections against a live database and a GnsServer started by each
 * test. The server pushes node events, and the tests poll the process-wide DBConnectionTracker for
 * status changes, callbacks and closed connections, since events are handled asynchronously. Level
 * C and level P connections are compared throughout. Two tests instead seed the tracker directly
 * or answer the GNS handshake from a bare socket.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.opengauss.jdbc.AltTestSupport;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FanTest extends AltTestSupport {
    private static final HostSpec HOST1 = new HostSpec(HOST, PORT);
    private static final HostSpec HOST2 = new HostSpec(HOST, PORT2);
    private final List<String> events = new CopyOnWriteArrayList<>();

    private Connection connectWithCallback(String url) throws SQLException {
        Connection connection = connect(url);
        connection.unwrap(PgConnection.class).registerFanCallback(
            (conn, event) -> events.add((conn == connection) + " " + event));
        return connection;
    }

    private static boolean isClosed(Connection connection) {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            // A failing isClosed counts as still open, so waitFor keeps polling instead of failing
            // at once.
            return false;
        }
    }

    private void sendEvent(FanEventType type, HostSpec host, FanDBNodeStatus role) {
        // Maps the event type to the code the server sends: NODE_DOWN 2, NODE_UP 1, FAN_CN_DOWN 5,
        // anything else 6; the role maps DOWN to 98, ACTIVE_MASTER to 1 and any other role to 2.
        int code = type == FanEventType.NODE_DOWN ? 2 : type == FanEventType.NODE_UP ? 1
                : type == FanEventType.FAN_CN_DOWN ? 5 : 6;
        int roleCode = role == FanDBNodeStatus.DOWN ? 98 : role == FanDBNodeStatus.ACTIVE_MASTER ? 1 : 2;
        gns.sendEvent(code, host.getHost(), host.getPort(), roleCode, false, 1, 0);
    }

    @Test
    public void altConnectionOpensGnsSessionWithNodeStatusesAndHeartbeats() throws Exception {
        startGns(0);
        connect(altUrl(NODE1, "C") + "&spUser=alice&nodeId=7");
        // spNodeName and spHost are not in the URL, so they appear empty in the startup that the
        // server recorded.
        assertTrue(gns.getStartups().get(0).contains("spUser=alice spNodeName= spHost= nodeId=7 spRemoteType=6"));
        assertEquals(FanDBNodeStatus.ACTIVE_MASTER, DBConnectionTracker.getDBNodeStatusByHost(HOST1));
        waitFor(() -> gns.getHeartbeats() >= 2, 10000);
        // The session read the answered heartbeats and still follows the events.
        sendEvent(FanEventType.NODE_UP, HOST1, FanDBNodeStatus.ACTIVE_SECONDARY);
        waitFor(() -> DBConnectionTracker.getDBNodeStatusByHost(HOST1) == FanDBNodeStatus.ACTIVE_SECONDARY, 5000);
    }

    @Test
    public void nodeDownCallsBackAndClosesFcfConnections() throws Exception {
        startGns(0);
        Connection fcf = connectWithCallback(altUrl(NODE1, "C"));
        Connection tac = connectWithCallback(altUrl(NODE1, "P"));
        sendEvent(FanEventType.NODE_DOWN, HOST1, FanDBNodeStatus.DOWN);
        // Once the node counts as inactive for FCF the event has been handled, and both callbacks
        // must already be in events.
        waitFor(() -> !DBConnectionTracker.getFcfActiveStatus(HOST1), 5000);
        assertEquals("[true NODE_DOWN, true NODE_DOWN]", events.toString());
        try {
            query(fcf, "select 1");
            fail("the FCF connection's session stayed open");
        } catch (SQLException expected) {
            // closed by FCF
        }
        // The level P connection got the callback too, but it keeps its session.
        assertEquals("1", query(tac, "select 1"));
        assertEquals(FanDBNodeStatus.DOWN, DBConnectionTracker.getDBNodeStatusByHost(HOST1));

        Connection standby = connectWithCallback(altUrl(NODE2, "C"));
        // FAN_CN_DOWN for the standby closes this connection; its callback is the third entry,
        // after the two NODE_DOWN ones.
        sendEvent(FanEventType.FAN_CN_DOWN, HOST2, FanDBNodeStatus.DOWN);
        waitFor(() -> isClosed(standby), 5000);
        assertEquals("true FAN_CN_DOWN", events.get(2));
    }

    @Test
    public void nodeUpMakesTheNodeActiveAgain() throws Exception {
        startGns(0);
        connect(altUrl(NODE1, "C"));
        sendEvent(FanEventType.NODE_DOWN, HOST1, FanDBNodeStatus.DOWN);
        waitFor(() -> !DBConnectionTracker.getFcfActiveStatus(HOST1), 5000);
        sendEvent(FanEventType.NODE_UP, HOST1, FanDBNodeStatus.ACTIVE_MASTER);
        // NODE_UP with ACTIVE_MASTER makes the node active again for FCF and restores its status;
        // FAN_CN_UP then sets the status it carries.
        waitFor(() -> DBConnectionTracker.getFcfActiveStatus(HOST1), 5000);
        assertEquals(FanDBNodeStatus.ACTIVE_MASTER, DBConnectionTracker.getDBNodeStatusByHost(HOST1));
        sendEvent(FanEventType.FAN_CN_UP, HOST1, FanDBNodeStatus.ACTIVE_SECONDARY);
        waitFor(() -> DBConnectionTracker.getDBNodeStatusByHost(HOST1) == FanDBNodeStatus.ACTIVE_SECONDARY, 5000);
    }

    @Test
    public void fcfTriesADownNodeLast() throws Exception {
        startGns(0);
        connect(altUrl(NODE1, "C"));
        sendEvent(FanEventType.NODE_DOWN, HOST1, FanDBNodeStatus.DOWN);
        waitFor(() -> !DBConnectionTracker.getFcfActiveStatus(HOST1), 5000);
        // With NODE1 down, a level C connection over both hosts tries NODE1 last and lands on
        // PORT2, while a level P connection still takes the first listed host.
        assertEquals(String.valueOf(PORT2), query(connect(altUrl(NODE1 + "," + NODE2, "C")), "show port"));
        assertEquals(String.valueOf(PORT), query(connect(altUrl(NODE1 + "," + NODE2, "P")), "show port"));
    }

    @Test
    public void fcfReportsAnUnreachableHostDownInTheClusterThatHoldsIt() throws Exception {
        HostSpec unreachable = new HostSpec(HOST, 1);
        // The unreachable host is tracked only in this test's cluster, and it is mapped to itself
        // as its own address.
        track(clusterId, unreachable);
        DBConnectionTracker.recordIPMap(unreachable, unreachable);
        // Other clusters, without the host, until one of them comes first in the tracker.
        List<String> others = new ArrayList<>();
        // Adds clusters that hold only HOST2 until this cluster is no longer the first key in the
        // tracker's map, so the lookup for the failing host must go past a cluster that lacks it.
        while (DBConnectionTracker.getSingleClusterManager().keySet().iterator().next().equals(clusterId)) {
            others.add(clusterId + "-" + others.size());
            track(others.get(others.size() - 1), HOST2);
        }
        // The URL has no enableAlt, only altLevel=C; port 1 fails, the driver moves on to NODE1,
        // and the failed host is then reported DOWN.
        try (Connection connection = DriverManager.getConnection(plainUrl(HOST + ":1," + NODE1) + "?altLevel=C",
                USER, "")) {
            assertEquals(String.valueOf(PORT), query(connection, "show port"));
        } finally {
            others.forEach(DBConnectionTracker.getSingleClusterManager()::remove);
        }
        assertEquals(FanDBNodeStatus.DOWN, DBConnectionTracker.getDBNodeStatusByHost(unreachable));
    }

    private static void track(String altClusterId, HostSpec node) {
        InitDBConnMsg init = new InitDBConnMsg();
        init.setAltClusterId(altClusterId);
        init.setHostSpecs(Collections.singletonList(node));
        init.setHostStatuses(Collections.singletonList(1));
        DBConnectionTracker.initDbConnManager(init);
    }

    @Test
    public void gnsThatAnswersWithAnErrorIsDisconnected() throws Exception {
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the 128-byte startup, answers with a lone 'E', then waits up to 10 seconds for
            // more input; -1 means the driver closed the socket.
            Future<Integer> afterError = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket client = refusing.accept()) {
                    new DataInputStream(client.getInputStream()).readFully(new byte[128]);
                    client.getOutputStream().write('E');
                    client.setSoTimeout(10000);
                    return client.getInputStream().read();
                }
            });
            Connection connection = connect(plainUrl(NODE1) + "?enableAlt=true&altLevel=C&altClusterId="
                    + clusterId + "&gnsServers=" + HOST + ":" + refusing.getLocalPort());
            assertEquals(-1, (int) afterError.get());
            assertEquals("1", query(connection, "select 1"));
        }
    }

    @Test
    public void closedConnectionLeavesTheTracker() throws Exception {
        startGns(0);
        Connection connection = connect(altUrl(NODE1, "C"));
        // tracked is the list that the tracker keeps for HOST1, so closing the connection empties
        // it without a new lookup.
        List<PgConnection> tracked = DBConnectionTracker.getSingleClusterManager().get(clusterId).getClusterInfo()
                .get(HOST1).getConnections();
        assertEquals(1, tracked.size());
        connection.close();
        assertEquals(0, tracked.size());
    }

    @Test
    public void distributedClusterTakesOnlyCoordinatorEvents() throws Exception {
        // Cluster type 1 here. The NODE_DOWN sent first must leave no callback, so events holds
        // only the FAN_CN_DOWN that closed the connection.
        startGns(1);
        Connection connection = connectWithCallback(altUrl(NODE1, "C"));
        sendEvent(FanEventType.NODE_DOWN, HOST1, FanDBNodeStatus.DOWN);
        sendEvent(FanEventType.FAN_CN_DOWN, HOST1, FanDBNodeStatus.DOWN);
        waitFor(() -> isClosed(connection), 5000);
        assertEquals("[true FAN_CN_DOWN]", events.toString());
    }

    @Test
    public void gnsErrorEndsTheSessionAndUnreachableGnsLeavesAnOrdinaryConnection() throws Exception {
        List<LogRecord> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Captures the records that GnsConnectThread logs, so the test can see the server's error
        // text logged as a WARNING.
        Logger.getLogger(GnsConnectThread.class.getName()).addHandler(handler);
        try {
            startGns(0);
            connect(altUrl(NODE1, "C"));
            gns.sendError("the gns is going down");
            waitFor(() -> warnings.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                    && "the gns is going down".equals(r.getMessage())), 5000);
            waitFor(() -> DBConnectionTracker.getSingleThreadPoolExecutor().getActiveCount() == 0, 5000);
        } finally {
            Logger.getLogger(GnsConnectThread.class.getName()).removeHandler(handler);
        }

        gns.close();
        // With gns null, altUrl points gnsServers at port 1, and the teardown skips closing the
        // server a second time.
        gns = null;
        // A fresh cluster id keeps this connection apart from the cluster whose session just
        // ended; with no GNS reachable it still runs queries and is not marked GNS-initialised.
        String unreachable = altUrl(NODE1, "C").replace(clusterId, clusterId + "-unreachable");
        Connection connection = connect(unreachable);
        assertEquals("42", query(connection, "select 42"));
        assertFalse(DBConnectionTracker.isGnsInit(clusterId + "-unreachable"));
    }
}
