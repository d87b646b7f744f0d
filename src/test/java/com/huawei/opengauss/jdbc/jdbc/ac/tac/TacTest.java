/*
 * Drives the driver's TAC handling against a scripted event service. Each test opens connections
 * and notes their backend pids. It then has gns send shutdown, switchover or timeout events and
 * checks whether connections moved to new backends, stayed locked while moving, or made new
 * connects wait. An awaited ack shows the driver answered an event, and a later NODE_UP event lets
 * blocked work go on. Calls expected to block run on a thread pool, so the test thread can check
 * that they have not finished.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.opengauss.jdbc.AltTestSupport;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.junit.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The TAC jobs. Every connection here is made without a password, as TAC must also move those.
 */
public class TacTest extends AltTestSupport {
    private static final int NODE_UP = 1;
    private static final int TAC_SHUT_DOWN_NODE = 17;
    private static final int TAC_SHUT_DOWN_DN = 18;
    private static final int TAC_SWITCHER_OVER = 32;
    private static final int TAC_TIMEOUT = 64;
    /**
     * Runs connects and queries that should block during a TAC, so the test thread can assert
     * isDone stays false.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * A different pid after an event is the sign that the connection was reopened on a new backend
     * session.
     */
    private static String pid(Connection connection) throws SQLException {
        return query(connection, "select pg_backend_pid()");
    }

    private static boolean isLocked(Connection connection) throws SQLException {
        return connection.unwrap(PgConnection.class).hasLock();
    }

    @Test
    public void shutDownDnMovesConnectionsWithTheirSessionState() throws Exception {
        startGns(0);
        Connection app = connect(altUrl(NODE1, "P"));
        // Application name, advisory lock 42 and autocommit off are set up here as session state,
        // and all three are checked again after the move.
        app.createStatement().execute("set application_name = 'tac-app'");
        query(app, "select pg_advisory_lock(42)");
        String oldPid = pid(app);
        app.setAutoCommit(false);
        // A second connection left inside an open transaction; the driver must not ack the event
        // until it commits.
        Connection inTransaction = connect(altUrl(NODE1, "P"));
        inTransaction.setAutoCommit(false);
        query(inTransaction, "select 1");

        gns.sendEvent(TAC_SHUT_DOWN_DN, HOST, PORT, 1, false, 1, 0);
        PgConnection locked = app.unwrap(PgConnection.class);
        // Submitting only after the lock is taken makes sure the query is sent while the
        // connection is moving, not on the old session.
        waitFor(locked::hasLock, 5000);
        Future<String> sentWhileLocked = executor.submit(() -> pid(app));
        // While inTransaction's transaction is open, no ack arrives within 1.5 s, inTransaction
        // itself is not locked, and the query sent while locked is still waiting.
        assertFalse(gns.awaitAcks(1, 1500));
        assertFalse(isLocked(inTransaction));
        assertFalse(sentWhileLocked.isDone());
        inTransaction.commit();
        // The commit ends the last open transaction, so the ack can now go out.
        assertTrue(gns.awaitAcks(1, 10000));

        gns.sendEvent(NODE_UP, HOST, PORT, 1, false, 1, 0);
        // The query held back by the lock finishes only after NODE_UP, and it runs on the new
        // backend.
        String newPid = sentWhileLocked.get(30, TimeUnit.SECONDS);
        assertNotEquals(oldPid, newPid);
        assertEquals(newPid, pid(app));
        assertEquals("tac-app", query(app, "show application_name"));
        assertEquals(newPid, query(app, "select pid from pg_catalog.pg_locks where locktype = 'advisory' and objid = 42"));
        assertFalse(app.getAutoCommit());
        assertEquals("1", query(inTransaction, "select 1"));
    }

    @Test
    public void switchoverMovesTheMasterConnections() throws Exception {
        startGns(0);
        Connection master = connect(altUrl(NODE1, "P"));
        String oldPid = pid(master);
        gns.sendEvent(TAC_SWITCHER_OVER, HOST, PORT2, 2, false, 1, 0);
        assertTrue(gns.awaitAcks(1, 10000));
        gns.sendEvent(NODE_UP, HOST, PORT2, 1, false, 1, 0);
        assertNotEquals(oldPid, pid(master));
    }

    @Test
    public void tacTimeoutReleasesTheLockedAndWaitingConnections() throws Exception {
        startGns(0);
        Connection idle = connect(altUrl(NODE1, "P"));
        String idlePid = pid(idle);
        Connection inTransaction = connect(altUrl(NODE1, "P"));
        inTransaction.setAutoCommit(false);
        query(inTransaction, "select 1");
        gns.sendEvent(TAC_SHUT_DOWN_DN, HOST, PORT, 1, false, 1, 0);
        // New connects are expected to block only once the driver marks this node as being in a
        // TAC.
        waitFor(() -> DBConnectionTracker.getNodeTacStatus(new HostSpec(HOST, PORT)), 5000);
        Future<Connection> opening = executor.submit(() -> connect(altUrl(NODE1, "P")));
        Thread.sleep(1000);
        assertFalse(opening.isDone());

        // The timeout event releases the waiting connect. The idle connection keeps its pid and is
        // not locked.
        gns.sendEvent(TAC_TIMEOUT, HOST, PORT, 1, false, 1, 0);
        assertEquals("1", query(opening.get(10, TimeUnit.SECONDS), "select 1"));
        assertEquals(idlePid, pid(idle));
        assertFalse(isLocked(idle));
        inTransaction.commit();
        assertFalse(isLocked(inTransaction));
    }

    @Test
    public void closedGnsIsReopenedAndConnectionsMove() throws Exception {
        startGns(0);
        Connection app = connect(altUrl(NODE1, "P"));
        String oldPid = pid(app);
        // The true flag sent here is the gnsClosed argument; dropping the sessions afterwards
        // makes the driver reconnect to gns, and that second connect shows up as a second startup
        // packet.
        gns.sendEvent(TAC_SHUT_DOWN_DN, HOST, PORT, 1, true, 1, 0);
        assertTrue(gns.awaitAcks(1, 10000));
        gns.dropClients();
        assertNotEquals(oldPid, pid(app));
        assertEquals(2, gns.getStartups().size());
    }

    @Test
    public void newConnectionWaitsUntilTheTacEnds() throws Exception {
        startGns(0);
        connect(altUrl(NODE1, "P"));
        gns.sendEvent(TAC_SHUT_DOWN_DN, HOST, PORT, 1, false, 1, 0);
        assertTrue(gns.awaitAcks(1, 10000));
        Future<Connection> opening = executor.submit(() -> connect(altUrl(NODE1, "P")));
        Thread.sleep(1000);
        assertFalse(opening.isDone());
        gns.sendEvent(NODE_UP, HOST, PORT, 1, false, 1, 0);
        assertEquals("1", query(opening.get(20, TimeUnit.SECONDS), "select 1"));
    }

    @Test
    public void distributedShutDownNodeWithPrimaryDownMovesAllConnections() throws Exception {
        startGns(1);
        Connection first = connect(altUrl(NODE1, "P"));
        Connection second = connect(altUrl(NODE2, "P"));
        String firstPid = pid(first);
        String secondPid = pid(second);
        // Primary status 0 here, against 1 in the other tests; the connections on both nodes are
        // expected to get new pids.
        gns.sendEvent(TAC_SHUT_DOWN_NODE, HOST, PORT, 1, false, 0, 0);
        assertTrue(gns.awaitAcks(1, 10000));
        gns.sendEvent(NODE_UP, HOST, PORT, 1, false, 1, 0);
        assertNotEquals(firstPid, pid(first));
        assertNotEquals(secondPid, pid(second));
    }
}
