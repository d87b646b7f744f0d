/*
 * Checks TAC rules against a live database. It covers retaking a replaced session's advisory locks
 * on its new session, when a connection counts as locked by its transaction state, and holding
 * back new level P sessions to a node that is in TAC. Sessions are swapped by hand with
 * setQueryExecutor, using sessions opened through ConnectionFactoryImpl. Node state is seeded
 * straight into DBConnectionTracker and TacTracker under the test's own cluster id, so no GNS
 * server is involved.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.opengauss.jdbc.AltTestSupport;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.opengauss.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanDBNodeInfo;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.GnsConnectThread;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.InitDBConnMsg;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.AdvisoryLock;
import com.huawei.opengauss.jdbc.jdbc.ac.util.TacReConnectUtil;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TacRulesTest extends AltTestSupport {
    private static final HostSpec HOST1 = new HostSpec(HOST, PORT);

    private static String advisoryLocks(Connection connection, String pid) throws SQLException {
        // Lists the given backend's advisory locks as objid:mode pairs sorted by objid, such as
        // "42:ExclusiveLock,43:ShareLock", or null when it holds none.
        try (PreparedStatement statement = connection.prepareStatement("select string_agg(objid || ':' || mode, ','"
                + " order by objid) from pg_catalog.pg_locks where locktype = 'advisory' and pid = ?::int")) {
            statement.setString(1, pid);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getString(1);
            }
        }
    }

    private static QueryExecutor openSession(Properties info) throws SQLException {
        // Opens a bare protocol session to HOST1 alone with the given properties, of the kind the
        // tests swap in under a PgConnection.
        return ConnectionFactoryImpl.openConnection(new HostSpec[] {HOST1}, USER, DATABASE, info);
    }

    @Test
    public void onlyTheReplacedSessionsAdvisoryLocksAreTakenAgainInTheirMode() throws Exception {
        Connection app = DriverManager.getConnection(plainUrl(NODE1), USER, "");
        Connection other = DriverManager.getConnection(plainUrl(NODE1), USER, "");
        query(app, "select pg_advisory_lock(42)");
        query(app, "select pg_advisory_lock_shared(43)");
        query(other, "select pg_advisory_lock(44)");
        PgConnection pgConnection = app.unwrap(PgConnection.class);
        // The locks are read from app's session only, so other's lock 44 is not among them.
        List<AdvisoryLock> locks = TacReConnectUtil.queryAdvisoryLock(pgConnection);

        pgConnection.setQueryExecutor(openSession(new Properties()));
        // The new session retakes each lock in the mode it was held: 42 exclusive, 43 shared.
        pgConnection.setAdvisoryLock(locks);
        String newPid = query(app, "select pg_backend_pid()");
        // This is checked from the other connection, against the pid of the session that replaced
        // the first.
        assertEquals("42:ExclusiveLock,43:ShareLock", advisoryLocks(other, newPid));

        pgConnection.setQueryExecutor(openSession(new Properties()));
        try {
            // Lock 44 is held exclusively by other, so taking it again fails with ALTException.
            pgConnection.setAdvisoryLock(Collections.singletonList(new AdvisoryLock(newPid, "0", "44", "ExclusiveLock")));
            fail("a lock held by another session was reported taken");
        } catch (ALTException expected) {
            // held by other
        }
        app.close();
        other.close();
    }

    @Test
    public void connectionLocksOnlyWhenItsTransactionIsIdle() throws Exception {
        Connection app = DriverManager.getConnection(plainUrl(NODE1), USER, "");
        PgConnection pgConnection = app.unwrap(PgConnection.class);
        QueryExecutorImpl executor = (QueryExecutorImpl) pgConnection.tacGetQueryExecutor();
        ConnectionLockTransactionStateObserver observer = new ConnectionLockTransactionStateObserver(pgConnection);
        app.setAutoCommit(false);
        query(app, "select 1");
        // The observer is set while the transaction opened by select 1 is still in progress, so
        // the connection reports no lock yet.
        executor.setObserver(observer);
        assertFalse(pgConnection.hasLock());
        try {
            query(app, "select 1/0");
            fail("division by zero ran");
        } catch (SQLException expected) {
            // the transaction failed
        }
        // The observer is set again after the failed query, and there is still no lock while the
        // aborted transaction is open.
        executor.setObserver(observer);
        assertFalse(pgConnection.hasLock());
        app.rollback();
        // Only once rollback leaves the transaction idle does the connection take its lock; unlock
        // releases it before closing.
        assertTrue(pgConnection.hasLock());
        pgConnection.unlock();
        app.close();
    }

    /**
     * Tracks HOST1 as the cluster's one node, flagged as in TAC, and returns the node.
     */
    private FanDBNodeInfo trackNodeInTac() {
        InitDBConnMsg init = new InitDBConnMsg();
        init.setAltClusterId(clusterId);
        init.setDist(ClusterType.CENTRALIZED);
        init.setHostSpecs(Collections.singletonList(HOST1));
        init.setHostStatuses(Collections.singletonList(1));
        DBConnectionTracker.initDbConnManager(init);
        DBConnectionTracker.recordIPMap(HOST1, HOST1);
        FanDBNodeInfo node = DBConnectionTracker.getSingleClusterManager().get(clusterId).getClusterInfo().get(HOST1);
        // Flags the node as in TAC and registers a GnsConnectThread under the cluster id in
        // TacTracker.
        node.setIsInTacStatus(true);
        TacTracker.addGnsConnectThread(new GnsConnectThread(new Properties(), new ArrayList<>(), clusterId), clusterId);
        return node;
    }

    private static Future<QueryExecutor> openSuspended(Properties info) throws InterruptedException {
        Future<QueryExecutor> suspended = Executors.newSingleThreadExecutor().submit(() -> openSession(info));
        // The open gets a second to finish; if it has not, it is taken to be suspended by the
        // node's TAC state.
        Thread.sleep(1000);
        assertFalse(suspended.isDone());
        return suspended;
    }

    @Test
    public void tacRetryConnectionIsNotSuspended() throws Exception {
        trackNodeInTac();
        Properties info = new Properties();
        info.setProperty("altLevel", "P");
        info.setProperty("TacRetry", "true");
        // With TacRetry set, the open returns at once even though the node is in TAC.
        openSession(info).close();

        info.remove("TacRetry");
        Future<QueryExecutor> suspended = openSuspended(info);
        // Without TacRetry, the open waits until unlockSuspendConn releases the cluster's
        // suspended connections.
        TacTracker.unlockSuspendConn(clusterId);
        suspended.get(10, TimeUnit.SECONDS).close();
    }

    @Test
    public void connectionSuspendedBeforeATacStartsIsWokenWhenItEnds() throws Exception {
        FanDBNodeInfo node = trackNodeInTac();
        Properties info = new Properties();
        info.setProperty("altLevel", "P");
        Future<QueryExecutor> suspended = openSuspended(info);

        FanTask task = new FanTask();
        task.setAltClusterId(clusterId);
        task.setRemoteHost(HOST1);
        // The TAC for the node starts after the open was already suspended, and stopTac ending it
        // is what lets the open finish.
        TacTracker.tacShutDownDn(task, DBConnectionTracker.findClusterInfo(task), node);
        TacTracker.stopTac(clusterId);
        suspended.get(10, TimeUnit.SECONDS).close();
    }
}
