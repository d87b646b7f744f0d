/*
 * Keeps one shared registry, held by a single static instance, of alternate-cluster state: for
 * each cluster id, a map from LAN host to a FanDBNodeInfo holding that node's status, flags and
 * tracked connections, plus a map from original hosts to LAN hosts. initDbConnManager must
 * register a cluster's nodes before addConnectionItem can attach a PgConnection to its LAN host.
 * After that, nodeDown, nodeUp and reportDBNodeStatus change node state. Lookups that take an
 * original host first translate it through the host map, which recordIPMap fills, then scan
 * clusters in map order and use the first cluster holding the host. A shared thread pool runs
 * tasks submitted through executeTask.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.PGProperty;
import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.util.StringUtil;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DBConnectionTracker {
    /**
     * Eagerly built sole instance; every static accessor below reads its fields, so all callers
     * share the same maps and pool.
     */
    private static final DBConnectionTracker DB_CONNECTION_TRACKER = new DBConnectionTracker();
    /**
     * Not final so setLOGGER can swap the logger used by every static method.
     */
    private static Log LOGGER = Logger.getLogger(DBConnectionTracker.class.getName());
    /**
     * Keyed by alt cluster id; entries are created or merged by initDbConnManager and later
     * updated in place by the event methods.
     */
    private final Map<String, AltClusterInfo> clusterManager = new ConcurrentHashMap<>();

    /**
     * original host -> LAN host
     */
    private final Map<HostSpec, HostSpec> hostMap = new ConcurrentHashMap<>();
    /**
     * Two core threads run tasks; because the LinkedBlockingQueue has no capacity bound, further
     * tasks wait in the queue rather than starting threads toward the maximum of 64.
     */
    private final ThreadPoolExecutor threadPoolExecutor =
            new ThreadPoolExecutor(2, 64, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Private so DB_CONNECTION_TRACKER stays the only instance.
     */
    private DBConnectionTracker() {
    }

    /**
     * Returns the live map itself, so callers' puts change the shared state read by every lookup
     * here.
     */
    public Map<HostSpec, HostSpec> getHostMap() {
        return hostMap;
    }

    public Map<String, AltClusterInfo> getClusterManager() {
        return clusterManager;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public static Map<String, AltClusterInfo> getSingleClusterManager() {
        return DB_CONNECTION_TRACKER.getClusterManager();
    }

    public static Map<HostSpec, HostSpec> getSingleHostMap() {
        return DB_CONNECTION_TRACKER.getHostMap();
    }

    public static ThreadPoolExecutor getSingleThreadPoolExecutor() {
        return DB_CONNECTION_TRACKER.getThreadPoolExecutor();
    }

    /**
     * Runs the task asynchronously on the shared pool; the caller does not wait for it.
     */
    public static void executeTask(Runnable task) {
        getSingleThreadPoolExecutor().execute(task);
    }

    public static boolean enableFan(Properties props) {
        return PGProperty.ENABLE_ALT.getBoolean(props);
    }

    /**
     * A null ALT_LEVEL yields false, since the literal's equals is called.
     */
    public static boolean enableFCF(Properties props) {
        return "C".equals(PGProperty.ALT_LEVEL.get(props));
    }

    public static boolean enableTAC(Properties props) {
        return "P".equals(PGProperty.ALT_LEVEL.get(props));
    }

    /**
     * Merges into an existing cluster entry when the id is known, so nodes already present keep
     * their connections and flags and only their status is overwritten. For example, hosts [A, B]
     * with statuses [s0, s1] set A to FanDBNodeStatus.of(s0) and B to FanDBNodeStatus.of(s1).
     */
    public static void initDbConnManager(InitDBConnMsg initDBConnMsg) {
        Map<String, AltClusterInfo> singleClusterManager = getSingleClusterManager();
        AltClusterInfo altClusterInfo =
                singleClusterManager.getOrDefault(initDBConnMsg.getAltClusterId(), new AltClusterInfo());

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        List<HostSpec> hostSpecs = initDBConnMsg.getHostSpecs();
        List<Integer> hostStatuses = initDBConnMsg.getHostStatuses();
        // The two lists are read as parallel arrays; a mismatch only logs, and the cluster's dist
        // and role are still updated and the entry still stored below.
        if (hostSpecs == null || hostStatuses == null || hostSpecs.size() != hostStatuses.size()) {
            LOGGER.warn("Fan init Message content is incorrect.");
        } else {
            for (int i = 0; i < hostSpecs.size(); i++) {
                FanDBNodeInfo fanDBNodeInfo = cluster.getOrDefault(hostSpecs.get(i), new FanDBNodeInfo());
                fanDBNodeInfo.setDBNodeStatus(FanDBNodeStatus.of(hostStatuses.get(i)));
                cluster.put(hostSpecs.get(i), fanDBNodeInfo);
            }
        }
        altClusterInfo.setClusterInfo(cluster);
        altClusterInfo.setDist(initDBConnMsg.getDist());
        altClusterInfo.setClusterRole(initDBConnMsg.getClusterRole());
        // Stored after the fields are set, so a newly created cluster becomes visible to other
        // methods only with its nodes filled in.
        singleClusterManager.put(initDBConnMsg.getAltClusterId(), altClusterInfo);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("fan Manager init success,initMsg is " + initDBConnMsg);
        }
    }

    /**
     * Returns true only when FAN is enabled, the altClusterId property is set, the LAN host is not
     * "*", and both the cluster and the node were registered earlier. The connection is filed
     * under its LAN host, not the host it was opened with.
     */
    public static boolean addConnectionItem(PgConnection connection, Properties props) {
        String altClusterId = props.getProperty("altClusterId");
        if (!enableFan(props) || StringUtil.isEmpty(altClusterId)) {
            // not managed by the fan manager
            return false;
        }
        HostSpec lanHost = connection.tacGetQueryExecutor().getLanHostSpec();

        if ("*".equals(lanHost.getHost())) {
            LOGGER.warn("FAN manager:The internal IP address is not configured." + "HostSpec is:" + lanHost);
            return false;
        }

        AltClusterInfo altClusterInfo = getSingleClusterManager().get(altClusterId);
        if (altClusterInfo == null) {
            LOGGER.warn("fan manager cm not managed by the connection manager," + "altClusterId is " + altClusterId);
            return false;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        // A node must already be registered by initDbConnManager or nodeUp; unknown hosts are
        // rejected rather than added.
        FanDBNodeInfo dbNodeInfo = cluster.get(lanHost);
        if (dbNodeInfo == null) {
            LOGGER.warn(
                    "fan addConnectionItem: hostSpec not managed by the connection manager," + "hostSpec is " + lanHost);
            return false;
        }
        List<PgConnection> connections = dbNodeInfo.getConnections();
        connections.add(connection);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fan addConnectionItem:add connection,host is " + lanHost);
        }
        return true;
    }

    /**
     * Sets the node to the event's role before checking for connections, so the status changes
     * even when nothing is tracked. Every tracked connection gets the callback and is removed;
     * only FCF-enabled ones have their query executor closed.
     */
    public static void nodeDown(FanTask fanMsg) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("FAN manager: FAN event node down," + "host is:" + fanMsg.getRemoteHost());
        }
        AltClusterInfo altClusterInfo = getSingleClusterManager().get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LOGGER.warn(
                    "fan manager cm not managed by the connection manager," + "altClusterId is " + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo fanDBNodeInfo = cluster.get(hostSpec);
        if (fanDBNodeInfo == null) {
            LOGGER.warn(
                    "fan releaseConnection:hostSpec not managed by the connection manager," + "hostSpec is " + hostSpec);
            return;
        }
        fanDBNodeInfo.setDBNodeStatus(fanMsg.getRole());
        List<PgConnection> connections = fanDBNodeInfo.getConnections();
        if (connections == null || connections.isEmpty()) {
            LOGGER.warn(
                    "fan releaseConnection:hostSpec not managed by the connection manager," + "hostSpec is " + hostSpec);
            return;
        }

        // Set once any FCF connection is closed. For example, [c1 with FCF, c2 without] fires both
        // callbacks, empties the list, closes only c1's executor, and marks the node FCF-inactive.
        boolean isMark = false;
        for (int i = 0; i < connections.size(); i++) {
            PgConnection connection = connections.get(i);
            connection.triggerFanCallback(fanMsg.getFanEventType());
            // The i-- undoes the increment so the element shifted into slot i after removal is
            // visited next.
            connections.remove(i--);
            if (connection.isEnableFCF()) {
                connection.tacGetQueryExecutor().close();
                isMark = true;
                LOGGER.warn("fan Manager, release connection,host is " + connection.tacGetQueryExecutor().getHostSpec());
            }
        }
        if (isMark) {
            fanDBNodeInfo.setIsFcfActive(false);
        }
    }

    /**
     * Finds the node's list by LAN host in the first cluster holding it and drops the entry whose
     * query executor has the same identity hash as this one. Only the first match is removed.
     */
    public static void releaseFanDbConnection(QueryExecutor queryExecutor, Properties props) {
        if (!enableFan(props)) {
            return;
        }
        HostSpec hostSpec = queryExecutor.getLanHostSpec();
        List<PgConnection> connections = getConnectionsByHost(hostSpec);
        // getConnectionsByHost returns an empty list rather than null for unknown hosts, in which
        // case the loop simply finds nothing.
        if (connections == null) {
            return;
        }
        int identityQueryExecute = System.identityHashCode(queryExecutor);
        for (int i = 0; i < connections.size(); i++) {
            if (System.identityHashCode(connections.get(i).getQueryExecutor()) == identityQueryExecute) {
                connections.remove(i);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("fan Manager, when connection close(),release Fan connection,executors is "
                            + identityQueryExecute);
                }
                return;
            }
        }
    }

    /**
     * Creates the node if it is missing, so a host absent from the init message can still be
     * registered by an up event. It leaves the node's connections and TAC flag as they were.
     */
    public static void nodeUp(FanTask fanMsg) {
        Map<String, AltClusterInfo> singleClusterManager = getSingleClusterManager();
        AltClusterInfo altClusterInfo = singleClusterManager.get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LOGGER.warn(
                    "fan manager cm not managed by the connection manager," + "altClusterId is " + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo dbNodeInfo = cluster.getOrDefault(hostSpec, new FanDBNodeInfo());
        dbNodeInfo.setDBNodeStatus(fanMsg.getRole());
        // Re-enables FCF for the host after nodeDown may have cleared it.
        dbNodeInfo.setIsFcfActive(true);
        cluster.put(hostSpec, dbNodeInfo);
        altClusterInfo.setClusterInfo(cluster);
        singleClusterManager.put(fanMsg.getAltClusterId(), altClusterInfo);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("fan Manager, Node UP Events hosts is " + fanMsg.getRemoteHost());
        }
    }

    /**
     * Returns the live list from the first cluster in iteration order that holds the host. For an
     * unknown host it returns a fresh empty list that no cluster holds.
     */
    private static List<PgConnection> getConnectionsByHost(HostSpec hostSpec) {
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            Map<HostSpec, FanDBNodeInfo> fanConnectionManager = entry.getValue().getClusterInfo();
            if (fanConnectionManager.get(hostSpec) != null) {
                return fanConnectionManager.get(hostSpec).getConnections();
            }
        }
        return new ArrayList<>();
    }

    /**
     * True once any entry is stored under the id, as initDbConnManager does.
     */
    public static boolean isGnsInit(String altClusterId) {
        return getSingleClusterManager().containsKey(altClusterId);
    }

    /**
     * The argument may be an original or a LAN host; recordIPMap maps both to the LAN host.
     * UNKNOWN is returned when the host was never mapped or no cluster holds it.
     */
    public static FanDBNodeStatus getDBNodeStatusByHost(HostSpec param) {
        HostSpec hostSpec = getSingleHostMap().get(param);
        if (hostSpec == null) {
            return FanDBNodeStatus.UNKNOWN;
        }
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster == null) {
                continue;
            }

            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getDBNodeStatus();
            }
        }
        return FanDBNodeStatus.UNKNOWN;
    }

    /**
     * Unmapped or unregistered hosts read as FCF-active (true), so only a node marked inactive by
     * nodeDown reports false.
     */
    public static boolean getFcfActiveStatus(HostSpec param) {
        HostSpec hostSpec = getSingleHostMap().get(param);
        if (hostSpec == null) {
            return true;
        }
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getIsFcfActive();
            }
        }
        return true;
    }

    /**
     * An empty string means the host is unmapped or held by no cluster; otherwise the first
     * cluster in map order holding the LAN host wins.
     */
    public static String getAltClusterIdByHostSpec(HostSpec param) {
        HostSpec hostSpec = getSingleHostMap().get(param);
        if (hostSpec == null) {
            return "";
        }
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster.containsKey(hostSpec)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * @param param origin HostSpec
     * @return tac status
     */
    public static boolean getNodeTacStatus(HostSpec param) {
        // Unmapped hosts and hosts held by no cluster read as false; otherwise the first cluster
        // in map order holding the LAN host decides.
        HostSpec hostSpec = getSingleHostMap().get(param);
        if (hostSpec == null) {
            return false;
        }
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getIsInTacStatus();
            }
        }
        return false;
    }

    /**
     * An unmapped host is ignored. Clusters are walked in map order, and every cluster that holds
     * the host gets the status.
     */
    public static void reportDBNodeStatus(HostSpec param, FanDBNodeStatus status) {
        HostSpec hostSpec = getSingleHostMap().get(param);
        if (hostSpec == null) {
            return;
        }
        for (Entry<String, AltClusterInfo> entry : getSingleClusterManager().entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo hostConn = cluster.get(hostSpec);
            if (hostConn == null) {
                // Logged once per cluster that lacks the host, so with several clusters a host
                // held by only one still produces warnings for the others.
                LOGGER.warn("fan manager cm not managed by the connection manager," + "hostSpec is " + hostSpec);
            } else {
                hostConn.setDBNodeStatus(status);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("fan manager:FCF Quick host selection DownGrade," + "Host is:" + hostSpec + ","
                            + "actual status is " + status);
                }
            }
        }
    }

    /**
     * Replaces the static logger for every later call from any thread.
     */
    public static void setLOGGER(Log LOGGER) {
        DBConnectionTracker.LOGGER = LOGGER;
    }

    /**
     * Record IP address mapping between the original host and the IP address
     *
     * @param hostSpec The address originally recorded in the connection information, which may be the virtual IP
     *                 address
     * @param lanHostSpec The actual host IP address for the connection
     */
    public static void recordIPMap(HostSpec hostSpec, HostSpec lanHostSpec) {
        Map<HostSpec, HostSpec> singleHostMap = getSingleHostMap();
        singleHostMap.put(hostSpec, lanHostSpec);
        // The self-entry lets lookups given the LAN host resolve too. For example, recordIPMap(V,
        // L) leaves V→L and L→L.
        singleHostMap.put(lanHostSpec, lanHostSpec);
    }

    /**
     * get cluster master node
     *
     * @param clusterKey alt cluster id
     * @return FanDBNodeInfo master node info
     */
    public static FanDBNodeInfo getClusterMasterNode(String clusterKey) {
        // Never returns null: an unknown cluster or one without an ACTIVE_MASTER node yields a
        // fresh FanDBNodeInfo (UNKNOWN status, no connections). With several masters,
        // ConcurrentHashMap iteration order picks one.
        AltClusterInfo clusterInfo = getSingleClusterManager().get(clusterKey);
        if (clusterInfo == null) {
            return new FanDBNodeInfo();
        }
        Map<HostSpec, FanDBNodeInfo> newCluster = clusterInfo.getClusterInfo();
        for (Entry<HostSpec, FanDBNodeInfo> entry : newCluster.entrySet()) {
            FanDBNodeInfo fanDBNodeInfo = entry.getValue();
            if (fanDBNodeInfo.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
                return fanDBNodeInfo;
            }
        }
        return new FanDBNodeInfo();
    }

    /**
     * An unknown id yields a new empty HashMap that no cluster holds, so writes to it are not
     * kept; otherwise the live cluster map is returned.
     */
    private static Map<HostSpec, FanDBNodeInfo> findClusterInfo(String altClusterId) {
        AltClusterInfo clusterInfo = getSingleClusterManager().get(altClusterId);
        if (clusterInfo == null) {
            LOGGER.warn("No such cluster :" + altClusterId);
            return new HashMap<>();
        }
        return clusterInfo.getClusterInfo();
    }

    public static Map<HostSpec, FanDBNodeInfo> findClusterInfo(FanTask task) {
        return findClusterInfo(task.getAltClusterId());
    }

    /**
     * Builds a HostSpec from each host string and the task's port, then picks the first one that
     * is registered and has at least one tracked connection, falling back to the first candidate.
     * For example, hosts ["a", "b"] where only b has connections set b with the task port.
     */
    public static void fillRemoteHost(FanTask fanTask) {
        if (fanTask == null || fanTask.getRemoteHosts() == null || fanTask.getRemoteHosts().isEmpty()) {
            return;
        }

        List<String> tmpRemoteHosts = fanTask.getRemoteHosts();
        final List<HostSpec> remoteHostSpecs = new ArrayList<>(tmpRemoteHosts.size());
        for (String remoteHost: tmpRemoteHosts) {
            remoteHostSpecs.add(new HostSpec(remoteHost, fanTask.getPort()));
        }

        // For an unknown cluster the method returns here and leaves the task's remote host unset.
        AltClusterInfo clusterInfo = getSingleClusterManager().get(fanTask.getAltClusterId());

        if (clusterInfo == null) {
            LOGGER.warn("Fan Manager fillRemoteHost Error,AltClusterId is:" + fanTask.getAltClusterId());
            return;
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> clustersMap = clusterInfo.getClusterInfo();
        if (clustersMap == null) {
            // Without a node map there is nothing to rank, so the first listed host is used.
            fanTask.setRemoteHost(remoteHostSpecs.get(0));
            return;
        }
        for(HostSpec remoteHostSpec: remoteHostSpecs) {
            FanDBNodeInfo fanDBNodeInfo = clustersMap.get(remoteHostSpec);
            if (fanDBNodeInfo == null || fanDBNodeInfo.getConnections().isEmpty()) {
                continue;
            }
            fanTask.setRemoteHost(remoteHostSpec);
            return;
        }
        fanTask.setRemoteHost(remoteHostSpecs.get(0));
    }

    /**
     * An unknown cluster counts as not distributed.
     */
    public static boolean isAltDist(String altClusterId) {
        AltClusterInfo clusterInfo = getSingleClusterManager().get(altClusterId);
        if (clusterInfo == null) {
            LOGGER.warn("");
            return false;
        }
        return clusterInfo.getDist() == ClusterType.DISTRIBUTED;
    }

    @Override
    public String toString() {
        // The thread pool is left out here and in equals and hashCode.
        return "DBConnectionTracker{" + "clusterManager=" + clusterManager + ", hostMap=" + hostMap + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DBConnectionTracker)) {
            return false;
        }
        DBConnectionTracker that = (DBConnectionTracker) o;
        return Objects.equals(clusterManager, that.clusterManager) && Objects.equals(hostMap, that.hostMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterManager, hostMap);
    }
}
