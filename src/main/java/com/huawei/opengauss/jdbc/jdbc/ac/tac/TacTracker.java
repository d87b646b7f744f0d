/*
 * Keeps one process-wide record, per alt cluster id, of a running TAC pause and of the GNS connect
 * thread that serves that cluster. Each shutdown or switchover entry point builds a new
 * TacClusterInfo and stores it. The info names the maintenance nodes, whose connections are
 * locked, the reconnect nodes, whose sessions are captured, and the FAN event that should trigger
 * reconnection. The entry point then blocks in setMaintenanceStatus until every targeted
 * connection holds its lock or the entry is flagged as timed out. Later calls test incoming tasks
 * against the stored mark and snapshot connections into a TacReConnectActuator. They end the pause
 * through cleanup, or through stopTac, which also releases connection locks and wakes suspended
 * init connections.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.PGProperty;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.MasterStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskCnType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskGnsType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskMasterDnType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanDBNodeInfo;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.GnsConnectThread;
import com.huawei.opengauss.jdbc.jdbc.ac.util.TacReConnectUtil;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

// TacTracker has been singleton
public class TacTracker {
    private static Log LOGGER = Logger.getLogger(TacTracker.class.getName());
    /**
     * Created eagerly at class load; the static API reaches both maps only through this instance.
     */
    private static final TacTracker TAC_TRACKER = new TacTracker();

    /**
     * Filled only by addGnsConnectThread. lockGnsThread and waitUnlockGnsThread, and
     * unlockGnsThread as reached from cleanup and stopTac, dereference the lookup without a null
     * check, so a thread must be registered for the cluster before those paths run.
     */
    private final Map<String/* altClusterId */, GnsConnectThread> gnsConnectMap = new ConcurrentHashMap<>();
    /**
     * An entry exists while a TAC pause is active for the cluster, or once suspendOnInitConn has
     * queued a connection. tacIsTimeOut treats a missing entry as timed out, which is how removal
     * by cleanup or stopTac ends a waiting loop.
     */
    private final Map<String/* altClusterId */, TacClusterInfo> tacClusterInfoMap = new ConcurrentHashMap<>();

    /**
     * Private, so TAC_TRACKER is the only instance the class creates.
     */
    private TacTracker() {
    }

    /**
     * Returns the live concurrent map itself, so changes made through it are seen by every static
     * helper.
     */
    public Map<String, GnsConnectThread> getGnsConnectMap() {
        return this.gnsConnectMap;
    }

    public Map<String, TacClusterInfo> getTacClusterInfoMap() {
        return this.tacClusterInfoMap;
    }

    private static Map<String, GnsConnectThread> getSingleGnsConnectMap() {
        return TAC_TRACKER.getGnsConnectMap();
    }

    private static Map<String, TacClusterInfo> getSingleTacClusterInfoMap() {
        return TAC_TRACKER.getTacClusterInfoMap();
    }

    /**
     * Pauses the whole cluster: every node is both locked and later reconnected, and no reconnect
     * mark is set here. The caller blocks until setMaintenanceStatus returns.
     */
    public static void tacShutDownAll(FanTask task, Map<HostSpec, FanDBNodeInfo> cluster) {
        TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
        // The same list instance backs both the maintenance and the reconnect sets.
        List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
        tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
        tacClusterInfo.setReConnectNodes(clusterAllNodes);

        // Storing before waiting matters: the wait loop asks tacIsTimeOut, which returns true for
        // an absent entry, so without this put the loop would exit at once and stopTac would find
        // nothing.
        getSingleTacClusterInfoMap().put(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
    }

    /**
     * Chooses the scope by the current node's role. For a master, every node is locked and
     * reconnection waits for NODE_UP from an ACTIVE_MASTER. For a secondary, only that node is
     * locked and reconnection waits for NODE_DOWN with role UNKNOWN from this task's remote host.
     * For any other role neither branch runs, so the maintenance nodes and the mark stay as a new
     * TacClusterInfo holds them.
     */
    public static void tacShutDownDn(FanTask task, Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
        /* 区分是新主节点还是新备节点 */
        if (currentNode.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
            tacClusterInfo.setMaintenanceNodes(getAllNodeInCluster(cluster));
            tacClusterInfo.setReConnectMark(FanDBNodeStatus.ACTIVE_MASTER, FanEventType.NODE_UP);
        }
        if (currentNode.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_SECONDARY) {
            tacClusterInfo.setMaintenanceNodes(currentNode);
            tacClusterInfo.setReConnFanRemoteHost(task.getRemoteHost());
            tacClusterInfo.setReConnectMark(FanDBNodeStatus.UNKNOWN, FanEventType.NODE_DOWN);
        }
        // In every case, only the current node's connections are captured for reconnection.
        tacClusterInfo.setReConnectNodes(currentNode);

        getSingleTacClusterInfoMap().put(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
    }

    /**
     * With GNS still up this is the same as tacShutDownDn. With GNS closed the mark uses event
     * INIT, which unlockReConnectProcessWhenGnsInit and addMasterNodeToReConnectNodes both accept.
     * For a secondary the role in the mark stays ACTIVE_SECONDARY rather than UNKNOWN.
     */
    public static void tacShutDownInstance(FanTask task, Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        if (task.getGnsType() == TaskGnsType.GNS_NOT_CLOSED) {
            tacShutDownDn(task, cluster, currentNode);
            return;
        }

        TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);

        if (currentNode.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
            tacClusterInfo.setMaintenanceNodes(getAllNodeInCluster(cluster));
            tacClusterInfo.setReConnectMark(FanDBNodeStatus.ACTIVE_MASTER, FanEventType.INIT);
        }
        if (currentNode.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_SECONDARY) {
            tacClusterInfo.setMaintenanceNodes(currentNode);
            tacClusterInfo.setReConnectMark(FanDBNodeStatus.ACTIVE_SECONDARY, FanEventType.INIT);
        }

        tacClusterInfo.setReConnectNodes(currentNode);

        getSingleTacClusterInfoMap().put(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
    }

    /**
     * Acts on the pair of CN state and master DN state. With neither closed it does nothing. With
     * only the master DN closed it delegates to tacDistShutDownDnMaster. With both closed it
     * pauses the whole cluster. With only the CN closed it pauses the current node. Any other pair
     * of values falls through every test and does nothing.
     */
    public static void tacDistShutDownNodeInstance(FanTask task, Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        if (task.getCnType() == TaskCnType.CN_NOT_CLOSED && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_NOT_CLOSED) {
            return;
        }

        if (task.getCnType() == TaskCnType.CN_NOT_CLOSED && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_CLOSED) {
            tacDistShutDownDnMaster(task, cluster);
            return;
        }

        Map<String, TacClusterInfo> singleTacClusterInfoMap = getSingleTacClusterInfoMap();
        if (task.getCnType() == TaskCnType.CN_CLOSED && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_CLOSED) {
            LOGGER.info("The distributed node is down, the CN is down, and the primary DN is down.");
            TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
            List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
            tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
            tacClusterInfo.setReConnectNodes(clusterAllNodes);

            // Stored before the wait for the same reason as in tacShutDownAll.
            singleTacClusterInfoMap.put(task.getAltClusterId(), tacClusterInfo);
            setMaintenanceStatus(clusterAllNodes, task);
            return;
        }

        if (task.getCnType() == TaskCnType.CN_CLOSED && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_NOT_CLOSED) {
            LOGGER.info("The distributed node is down, the CN is down, and the primary DN is not down.");
            TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
            tacClusterInfo.setReConnectNodes(currentNode);
            tacClusterInfo.setMaintenanceNodes(currentNode);

            singleTacClusterInfoMap.put(task.getAltClusterId(), tacClusterInfo);
            setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
        }
    }

    /**
     * Locks and reconnects every node of the cluster without setting a reconnect mark.
     */
    public static void tacDistShutDownDnMaster(FanTask task, Map<HostSpec, FanDBNodeInfo> cluster) {
        TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
        List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);

        tacClusterInfo.setReConnectNodes(clusterAllNodes);
        tacClusterInfo.setMaintenanceNodes(clusterAllNodes);

        getSingleTacClusterInfoMap().put(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(clusterAllNodes, task);
    }

    /**
     * Treats both the switching node and the master as maintenance and reconnect targets, then
     * waits for a NODE_UP from an ACTIVE_MASTER before reconnecting.
     */
    public static void tacSwitchoverNode(FanTask task, FanDBNodeInfo currentNode, FanDBNodeInfo masterNode) {
        // Two separate lists, so a later addReConnectNode on the info grows only the reconnect
        // set.
        List<FanDBNodeInfo> maintenanceNodes = new ArrayList<>();
        List<FanDBNodeInfo> reConnectNodes = new ArrayList<>();
        maintenanceNodes.add(currentNode);
        reConnectNodes.add(currentNode);
        maintenanceNodes.add(masterNode);
        reConnectNodes.add(masterNode);

        TacClusterInfo tacClusterInfo = makeTacClusterInfoBy(task);
        tacClusterInfo.setReConnectMark(FanDBNodeStatus.ACTIVE_MASTER, FanEventType.NODE_UP);
        tacClusterInfo.setMaintenanceNodes(maintenanceNodes);
        tacClusterInfo.setReConnectNodes(reConnectNodes);

        getSingleTacClusterInfoMap().put(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(maintenanceNodes, task);
    }

    /**
     * Every call builds a fresh info that is not yet timed out. It takes over the connections that
     * suspendOnInitConn queued on any earlier entry for the cluster, so storing it keeps them.
     */
    private static TacClusterInfo makeTacClusterInfoBy(FanTask fanTask) {
        TacClusterInfo tacClusterInfo = new TacClusterInfo();
        tacClusterInfo.setTask(fanTask);
        // isGnsClosedInTac reports this flag until startStopTac or activeTacCluster clears it.
        tacClusterInfo.setGnsClosedInTac(fanTask.getGnsType() == TaskGnsType.GNS_CLOSED);
        tacClusterInfo.setIsTimeOut(false);
        TacClusterInfo earlierInfo = getSingleTacClusterInfoMap().get(fanTask.getAltClusterId());
        if (earlierInfo != null) {
            tacClusterInfo.setSuspendThreads(earlierInfo.getSuspendThreads());
        }
        return tacClusterInfo;
    }

    /**
     * Copies the node references into a new list, so later changes to the cluster map do not alter
     * the stored sets. An empty map yields an empty list, which setMaintenanceStatus finishes at
     * once.
     */
    private static List<FanDBNodeInfo> getAllNodeInCluster(Map<HostSpec, FanDBNodeInfo> cluster) {
        return new ArrayList<>(cluster.values());
    }

    /**
     * Registers the observers before flagging the nodes as in TAC, then polls once a second until
     * every connection on the target nodes holds its lock or the cluster is marked timed out. A
     * node with no connections counts as locked, so an empty target list returns at once. An
     * interrupt ends the wait early and leaves the interrupt flag set. The observers are removed
     * on every exit path.
     */
    private static void setMaintenanceStatus(List<FanDBNodeInfo> targetDBNodes, FanTask task) {
        LOGGER.info("begin setMaintenanceStatus");
        registerTransactionStateObserver(targetDBNodes);

        for (FanDBNodeInfo fanDBNodeInfo : targetDBNodes) {
            fanDBNodeInfo.setIsInTacStatus(true);
        }

        // The timeout test comes first, so a flag raised by startStopTac, or removal of the entry,
        // ends the loop within about one second even while some connections are still unlocked.
        while (!tacIsTimeOut(task.getAltClusterId()) && !isAllConnectionHasLock(targetDBNodes)) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                // Restores the flag that sleep cleared, so code further up the caller's stack
                // still sees the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // 退出条件判断
        if (tacIsTimeOut(task.getAltClusterId())) {
            stopTac(task.getAltClusterId());
        }

        unRegisterTransactionStateObserver(targetDBNodes);
        LOGGER.info("end setMaintenanceStatus");
    }

    /**
     * Attaches one ConnectionLockTransactionStateObserver to each connection whose executor is a
     * QueryExecutorImpl. Connections with any other executor get no observer, yet
     * isAllConnectionHasLock still waits on their lock.
     */
    private static void registerTransactionStateObserver(List<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            List<PgConnection> connections = targetDBNode.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("begin register transactionStateObserver, size is " + connections.size());
            }
            for (PgConnection connection : connections) {
                QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
                if (queryExecutor instanceof QueryExecutorImpl) {
                    QueryExecutorImpl queryImpl = (QueryExecutorImpl) queryExecutor;
                    queryImpl.setObserver(new ConnectionLockTransactionStateObserver(connection));
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("end register transactionStateObserver, size is " + connections.size());
            }
        }
    }

    /**
     * Clears the observer on the same node set. Connections added to a node during the wait are
     * also visited and simply get a null observer.
     */
    private static void unRegisterTransactionStateObserver(Iterable<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            List<PgConnection> connections = targetDBNode.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }

            for (PgConnection connection : connections) {
                QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
                if (queryExecutor instanceof QueryExecutorImpl) {
                    QueryExecutorImpl queryImpl = (QueryExecutorImpl) queryExecutor;
                    queryImpl.setObserver(null);
                }
            }
        }
    }

    /**
     * Stops at the first unlocked connection. For example, one node with three connections of
     * which two are locked yields false, so the caller sleeps and tries again. Nodes with a null
     * or empty list are skipped.
     */
    private static boolean isAllConnectionHasLock(Iterable<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo fanDBNodeInfo : targetDBNodes) {
            List<PgConnection> connections = fanDBNodeInfo.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }

            for (PgConnection connection : connections) {
                if (!connection.hasLock()) {
                    return false;
                }
            }
        }

        return true;
    }

    /* =====================跳出tac等待逻辑====================== */
    public static void cleanup(FanTask task) {
        Map<String, TacClusterInfo> singleTacClusterInfoMap = getSingleTacClusterInfoMap();
        TacClusterInfo tacClusterInfo = singleTacClusterInfoMap.get(task.getAltClusterId());
        if (tacClusterInfo == null) {
            return;
        }

        List<FanDBNodeInfo> targetDBNodes = tacClusterInfo.getMaintenanceNodes();
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            targetDBNode.setIsInTacStatus(false);
        }

        singleTacClusterInfoMap.remove(task.getAltClusterId());

        unlockGnsThread(task.getAltClusterId());
    }

    /**
     * Abort path: undoes the pause for every maintenance connection, then removes the cluster's
     * entry.
     */
    public static void stopTac(String altClusterId) {
        Map<String, TacClusterInfo> singleTacClusterInfoMap = getSingleTacClusterInfoMap();
        TacClusterInfo tacClusterInfo = singleTacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            return;
        }

        List<FanDBNodeInfo> targetDBNodes = tacClusterInfo.getMaintenanceNodes();
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            targetDBNode.setIsInTacStatus(false);
            List<PgConnection> pgConnections = targetDBNode.getConnections();
            for (PgConnection pgConnection : pgConnections) {
                QueryExecutor queryExecutor = pgConnection.tacGetQueryExecutor();
                if (queryExecutor instanceof QueryExecutorImpl) {
                    QueryExecutorImpl qryImpl = (QueryExecutorImpl) queryExecutor;
                    // Clears the executor's TAC waiting flag before the connection lock is
                    // released.
                    qryImpl.setInTacWaiting(false);
                }
                if (pgConnection.hasLock()) {
                    pgConnection.unlock();
                }
            }
        }

        // Must run before the remove below, since unlockSuspendConn looks the entry up and would
        // find nothing afterwards.
        unlockSuspendConn(altClusterId);

        singleTacClusterInfoMap.remove(altClusterId);

        // Released last, after connection locks and suspended init connections are freed.
        unlockGnsThread(altClusterId);
    }

    /**
     * Only raises flags. The thread waiting in setMaintenanceStatus sees the timeout on its next
     * check, at most about one second later, and runs stopTac itself. An unknown cluster id is
     * just logged.
     */
    public static void startStopTac(String altClusterId) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo == null) {
            LOGGER.error("No such cluster : " + altClusterId);
            return;
        }

        tacClusterInfo.setIsTimeOut(true);
        tacClusterInfo.setGnsClosedInTac(false);
    }

    /**
     * A missing entry counts as timed out, so every waiter treats a removed cluster as finished.
     */
    public static boolean tacIsTimeOut(String altClusterId) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo == null) {
            return true;
        }
        return tacClusterInfo.getIsTimeOut();
    }
    /* =====================跳出tac等待逻辑：结束====================== */

    public static void addGnsConnectThread(GnsConnectThread cmt, String altClusterId) {
        getSingleGnsConnectMap().put(altClusterId, cmt);
    }

    /* =====================判断GNS准备好拉起ONS====================== */
    public static boolean isTacReConnFan(FanTask task) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(task.getAltClusterId());
        if (tacClusterInfo == null) {
            return false;
        }
        return task.getFanEventType() == tacClusterInfo.getReConnTaskEventType()
                && task.getRole() == tacClusterInfo.getReConnFanDBNodeStatus()
                && (tacClusterInfo.getReConnFanRemoteHost() == null || task.getRemoteHost().equals(tacClusterInfo.getReConnFanRemoteHost()));
    }
    /* =====================判断GNS准备好拉起ONS：结束====================== */

    public static boolean isDistTacReConnFan(FanTask task) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(task.getAltClusterId());
        if (tacClusterInfo == null) {
            return false;
        }
        return task.getPriStatus() == MasterStatus.MASTER_DN_NOT_INVALID && task.getFanEventType() == FanEventType.NODE_UP;
    }

    /**
     * Extends an actuator that is already built, only when the mark is NODE_UP or INIT with role
     * ACTIVE_MASTER. The new master joins the stored reconnect nodes, and one snapshot per
     * connection is appended to the actuator's list.
     */
    public static void addMasterNodeToReConnectNodes(FanTask task, TacReConnectActuator tacReConnectActuator, FanDBNodeInfo newMasterNode) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(task.getAltClusterId());
        if (tacClusterInfo == null) {
            return;
        }

        FanEventType reConnTaskEventType = tacClusterInfo.getReConnTaskEventType();
        FanDBNodeStatus reConnFanDBNodeStatus = tacClusterInfo.getReConnFanDBNodeStatus();
        List<TacReConnectInfo> tacReConnectInfoList = tacReConnectActuator.getTacReConnectInfoList();

        if ((reConnTaskEventType == FanEventType.NODE_UP || reConnTaskEventType == FanEventType.INIT)
                && reConnFanDBNodeStatus == FanDBNodeStatus.ACTIVE_MASTER) {
            tacClusterInfo.addReConnectNode(newMasterNode);

            for (PgConnection pgConn : newMasterNode.getConnections()) {
                TacReConnectInfo tacReConnectInfo = new TacReConnectInfo();
                tacReConnectInfo.setPgConnection(pgConn);
                // Both queries go through the connection itself, so each captured connection costs
                // two round trips here.
                tacReConnectInfo.setGucParams(TacReConnectUtil.queryGUCParams(pgConn));
                tacReConnectInfo.setAdvisoryLocks(TacReConnectUtil.queryAdvisoryLock(pgConn));
                tacReConnectInfoList.add(tacReConnectInfo);
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("add new masterNode connections to reConnectConnects, the size is " + newMasterNode.getConnections().size());
            }
        }
    }

    /**
     * Only the INIT mark, set by tacShutDownInstance when GNS is closed, lets the GNS thread go at
     * this point. Other marks leave the release to cleanup or stopTac.
     */
    public static void unlockReConnectProcessWhenGnsInit(String altClusterId) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo == null) {
            return;
        }
        FanEventType reConnTaskEventType = tacClusterInfo.getReConnTaskEventType();
        if (reConnTaskEventType == FanEventType.INIT) {
            unlockGnsThread(altClusterId);
        }
    }

    /**
     * Builds two lists. Reconnect nodes give full snapshots with GUC parameters and advisory
     * locks. Maintenance nodes give bare entries that only name the connection to unlock. A
     * connection on a node in both sets appears in both lists: after tacShutDownDn on a secondary
     * with four connections, each list holds four entries. With no entry both lists are empty.
     */
    public static TacReConnectActuator buildTacReConnectActuator(FanTask task) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(task.getAltClusterId());
        if (tacClusterInfo == null) {
            return new TacReConnectActuator(new ArrayList<>(), new ArrayList<>(), task.getAltClusterId());
        }

        List<FanDBNodeInfo> needReConnectNodes = tacClusterInfo.getReConnectNodes();

        List<TacReConnectInfo> tacReConnectInfoList = new ArrayList<>();
        for (FanDBNodeInfo fanDBNodeInfo : needReConnectNodes) {
            List<PgConnection> targetCons = fanDBNodeInfo.getConnections();
            for (PgConnection pgConn : targetCons) {
                TacReConnectInfo tacReConnectInfo = new TacReConnectInfo();
                tacReConnectInfo.setPgConnection(pgConn);
                tacReConnectInfo.setGucParams(TacReConnectUtil.queryGUCParams(pgConn));
                tacReConnectInfo.setAdvisoryLocks(TacReConnectUtil.queryAdvisoryLock(pgConn));
                tacReConnectInfoList.add(tacReConnectInfo);
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("build tacReConnectActuator, the size of tacReConnectInfoList is " + tacReConnectInfoList.size());
        }

        List<FanDBNodeInfo> maintenanceNodes = tacClusterInfo.getMaintenanceNodes();
        List<TacReConnectInfo> tacUnlockConnList = new ArrayList<>();
        for (FanDBNodeInfo fanDBNodeInfo : maintenanceNodes) {
            List<PgConnection> targetCons = fanDBNodeInfo.getConnections();
            for (PgConnection pgConn : targetCons) {
                TacReConnectInfo tacReConnectInfo = new TacReConnectInfo();
                tacReConnectInfo.setPgConnection(pgConn);
                tacUnlockConnList.add(tacReConnectInfo);
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("build tacReConnectActuator, the size of tacUnlockConnList is " + tacUnlockConnList.size());
        }

        return new TacReConnectActuator(tacReConnectInfoList, tacUnlockConnList, task.getAltClusterId());
    }

    /**
     * An empty cluster id returns false, and the caller is not queued. Otherwise a bare
     * TacClusterInfo is created when none exists, so the object has a queue to sit in. A later
     * makeTacClusterInfoBy carries that queue over. unlockSuspendConn wakes the object with
     * notifyAll on itself, so it must be the monitor the caller waits on.
     */
    public static boolean suspendOnInitConn(HostSpec hostSpec, Object suspendConn, String altClusterId) {
        if (altClusterId.isEmpty()) {
            return false;
        }

        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().computeIfAbsent(altClusterId, id -> new TacClusterInfo());

        ConcurrentHashMap<String, List<Object>> concurrentHashMap = tacClusterInfo.getSuspendThreads();
        // Queues are keyed by the host's string form, so two HostSpec objects with equal text
        // share one queue.
        String hostSpecStr = hostSpec.toString();

        // A new synchronized list is stored only when the host has no list yet; both steps are
        // atomic, so concurrent callers queue on the same entry and list.
        List<Object> suspendThreads = concurrentHashMap.computeIfAbsent(hostSpecStr, host -> Collections.synchronizedList(new LinkedList<>()));
        suspendThreads.add(suspendConn);
        return true;
    }

    /**
     * Wakes every queued object across all hosts of the cluster. It does nothing when the cluster
     * has no entry.
     */
    public static void unlockSuspendConn(String altClusterId) {
        TacClusterInfo clusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (clusterInfo == null) {
            return;
        }

        ConcurrentHashMap<String, List<Object>> cluster = clusterInfo.getSuspendThreads();
        for (Map.Entry<String, List<Object>> entry : cluster.entrySet()) {
            List<Object> suspendThreads = entry.getValue();
            if (suspendThreads != null && suspendThreads.size() > 0) {
                // The list's own lock keeps suspendOnInitConn from adding while it is walked.
                synchronized (suspendThreads) {
                    for (Object suspendThread : suspendThreads) {
                        // notifyAll must be called while holding that object's monitor, or it
                        // throws IllegalMonitorStateException.
                        synchronized (suspendThread) {
                            suspendThread.notifyAll();
                        }
                        LOGGER.info("tac:unlock Suspend Init Connection success");
                    }
                    // The list is emptied after waking its entries, so each queued object is
                    // notified once. Hosts with empty lists are skipped.
                    suspendThreads.clear();
                }
            }
        }
    }

    /**
     * Copies only the user and password from the GNS thread's properties into a new Properties
     * object. With no registered thread the result is empty.
     */
    public static Properties getGnsProperties(String altClusterId) {
        GnsConnectThread gnsConnectThread = getSingleGnsConnectMap().get(altClusterId);
        if (gnsConnectThread == null) {
            return new Properties();
        }
        Properties props = gnsConnectThread.getProps();
        Properties properties = new Properties();
        properties.setProperty("user", PGProperty.USER.get(props));
        properties.setProperty("password", PGProperty.PASSWORD.get(props));
        return properties;
    }

    public static void lockGnsThread(String altClusterId) {
        GnsConnectThread gnsConnectThread = getSingleGnsConnectMap().get(altClusterId);
        gnsConnectThread.lock();
    }

    /**
     * Unlocks only when the lock is held, so repeated calls from cleanup and stopTac are harmless.
     */
    public static void unlockGnsThread(String altClusterId) {
        GnsConnectThread gnsConnectThread = getSingleGnsConnectMap().get(altClusterId);
        if (gnsConnectThread.hasLock()) {
            gnsConnectThread.unlock();
        }
    }

    /**
     * Blocking and timeout behaviour come from GnsConnectThread.waitOnLock, which may end the wait
     * with ALTException.
     */
    public static void waitUnlockGnsThread(String altClusterId, long timeMillis) throws ALTException {
        GnsConnectThread gnsConnectThread = getSingleGnsConnectMap().get(altClusterId);
        gnsConnectThread.waitOnLock(timeMillis);
    }

    /**
     * A locked connection is simply unlocked. An unlocked one has its statements reset, its reset
     * version raised and its executor's TAC waiting flag cleared.
     */
    public static void unlockPgConnection(PgConnection con) {
        if (con.hasLock()) {
            con.unlock(); // unlock reConnectProcess 对返回 FALSE 的 suspendConn 进行显示解锁
        } else {
            con.resetStatement(); // 针对 PgConnection 内部的 resultSet 和 preparedStatement 进行内部解锁
            con.increaseResetVersion();

            QueryExecutor queryExecutor = con.tacGetQueryExecutor();
            if (queryExecutor instanceof QueryExecutorImpl) {
                QueryExecutorImpl qryImpl = (QueryExecutorImpl) queryExecutor;
                qryImpl.setInTacWaiting(false);
            }
        }
    }

    /**
     * Returns false when the cluster has no active entry.
     */
    public static boolean isGnsClosedInTac(String altClusterId) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo != null) {
            return tacClusterInfo.isGnsClosedInTac();
        }
        return false;
    }

    /**
     * Clears only the GNS-closed flag. The pause itself and its timeout state are left as they
     * are.
     */
    public static void activeTacCluster(String altClusterId) {
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo != null) {
            tacClusterInfo.setGnsClosedInTac(false);
        }
    }

	// 对clusterInfo.getReConnectNodes()中各节点的连接全部重新赋空
    public static void cleanOldConnections(String altClusterId) {
        // Gives each reconnect node a new empty synchronized list instead of clearing the old one.
        // Holders of the old list, such as the TacReConnectInfo entries of an actuator built
        // earlier, keep their connection references.
        TacClusterInfo tacClusterInfo = getSingleTacClusterInfoMap().get(altClusterId);
        if (tacClusterInfo == null) {
            return;
        }

        List<FanDBNodeInfo> reConnectNodes = tacClusterInfo.getReConnectNodes();
        for (FanDBNodeInfo fanDBNodeInfo : reConnectNodes) {
            fanDBNodeInfo.setConnections(Collections.synchronizedList(new LinkedList<>()));
        }
    }

    @Override
    public String toString() {
        return "TacTracker{" +
                "gnsConnectMap=" + gnsConnectMap +
                ", tacClusterInfoMap=" + tacClusterInfoMap +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacTracker)) {
            return false;
        }
        TacTracker that = (TacTracker) o;
        return Objects.equals(gnsConnectMap, that.gnsConnectMap)
                && Objects.equals(tacClusterInfoMap, that.tacClusterInfoMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gnsConnectMap, tacClusterInfoMap);
    }

}
