/*
 * Runs one fan task for a cluster. run first takes the GNS thread lock for the task's cluster,
 * then initTacClusterInfo classifies the event and updates cluster state, then it builds a
 * reconnect actuator and acks the GNS. Next it may wait for the unlock signal, retries the GNS in
 * reconnectToGns when the task marks it closed, and for node or DN shutdowns in a distributed
 * cluster adds the current master to the reconnect list before reConnect runs. An ALTException or
 * a failed ack ends the run with a log line, and TacTracker.cleanup runs in the finally block on
 * every path.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.Driver;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnectionResult;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.MasterStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskCnType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskGnsType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskMasterDnType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.DBConnectionTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanDBNodeInfo;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Processes a single TAC fan task: prepares the reconnection and reconnects to the DN.
 *
 */
public class TacTaskProcessingThread implements Runnable {
    private static Log LOGGER = Logger.getLogger(TacTaskProcessingThread.class.getName());
    /**
     * Deadline for the reconnectToGns retry loop: 120 * 1000 ms, which is two minutes.
     */
    private static final long GNS_RECONNECT_EXPIRE_TIME = 120 * 1000;
    /**
     * Bound passed to waitUnlockGnsThread, 120 * 1000 = 120000, the same value as the GNS
     * reconnect deadline.
     */
    private static final long GNS_WAIT_TIME = 120 * 1000;
    private final GnsConnection gnsConnection;
    private final FanTask task;
    /**
     * Assigned in run only after initTacClusterInfo succeeds, so it stays null if cluster
     * classification throws.
     */
    private TacReConnectActuator tacReConnectActuator;

    public TacTaskProcessingThread(FanTask fanTask) {
        this.task = fanTask;
        this.gnsConnection = fanTask.getGnsConnection();
    }

    /**
     * Whether the task has to wait for the reconnection flag event before reconnecting.
     *
     * @return true if waiting is needed
     */
    private boolean needToWaitUnLock() {
        // Waiting is skipped only for a distributed cluster whose primary status is
        // MASTER_DN_NOT_INVALID. A non-distributed cluster always waits, and so does a distributed
        // one with an invalid master.
        return !(DBConnectionTracker.isAltDist(task.getAltClusterId())
                && task.getPriStatus() == MasterStatus.MASTER_DN_NOT_INVALID);
    }

    @Override
    public void run() {
        try {
            // Obtain the lock to wait for the connection attempt of the GNS thread to take effect.
            LOGGER.info("Holds the lock of the gns connection thread.");
            TacTracker.lockGnsThread(task.getAltClusterId());
            LOGGER.info("Construct TacClusterInfo and wait for transaction drain.");
            // If this throws, no actuator is built and no ack is sent; control jumps to the
            // ALTException handler and then to cleanup.
            initTacClusterInfo(task.getFanEventType());
            // Construct the reconnection list.
            LOGGER.info("Construct a reconnection list.");
            tacReConnectActuator = TacTracker.buildTacReConnectActuator(task);
            // Reply to the GNS with the ack message.
            LOGGER.info("Send an ACK message.");
            // The ack goes out only after the reconnect list exists. An IOException here skips
            // both waiting and reconnecting.
            gnsConnection.sendAckPacket();
            if (needToWaitUnLock()) {
                try {
                    LOGGER.info("Waiting for the reconnection flag event "
                            + "(the new active node is up or the GNS is disconnected)");
                    TacTracker.waitUnlockGnsThread(task.getAltClusterId(),
                            GNS_WAIT_TIME);
                } catch (ALTException ace) {
                    LOGGER.info("Waiting timed out");
                    LOGGER.warn("wait for reConnect event timeout");
                }
            }
            // Reconnect to the GNS.
            if (task.getGnsType() == TaskGnsType.GNS_CLOSED) {
                // If the GNS is disconnected, reconnect the GNS.
                LOGGER.info("If the GNS is disconnected, reconnect the GNS.");
                reconnectToGns(task);
            }
            if ((task.getFanEventType() == FanEventType.TAC_SHUT_DOWN_NODE
                    || task.getFanEventType() == FanEventType.TAC_SHUT_DOWN_DN)
                    && DBConnectionTracker.isAltDist(task.getAltClusterId())) {
                // Add the new master node to the reconnection list when the new master node is up.
                LOGGER.info("Add the new master node to the reconnection list when the new master node is up.");
                // The master is looked up after the wait, so a master that came up during the wait
                // is the one added.
                FanDBNodeInfo masterNode =
                        DBConnectionTracker.getClusterMasterNode(task.getAltClusterId());
                TacTracker.addMasterNodeToReConnectNodes(task, tacReConnectActuator, masterNode);
            }
            // reconnect
            LOGGER.info("Start to reconnect to the DN.");
            tacReConnectActuator.reConnect();
        } catch (IOException e) {
            LOGGER.error("fail to send ackMsg to gns");
        } catch (ALTException e) {
            LOGGER.error(e.getMessage());
        } finally {
            LOGGER.info("clean tacClusterInfo");
            // Runs after success and after either caught failure. Other runtime exceptions also
            // pass through here before they propagate.
            TacTracker.cleanup(task);
        }
    }


    /**
     * Looks up the task's cluster, resolves the node named by the event, and hands off to the
     * TacTracker handler for the event type and the distributed or non-distributed mode. It throws
     * ALTException when the cluster is unknown, or when a branch that needs the node cannot find
     * it.
     */
    private void initTacClusterInfo(FanEventType fanEventType) throws ALTException {
        // Find the cluster information.
        Map<HostSpec, FanDBNodeInfo> clusterInfo = DBConnectionTracker.findClusterInfo(task);

        if (clusterInfo == null) {
            throw new ALTException("clusterInfo is empty, altClusterId is " + task.getAltClusterId());
        }

        // Find the node reported by the event.
        FanDBNodeInfo currentNode = null;
        // A null or empty remote host leaves currentNode null. The branches that call
        // checkCurrentNode then fail, while TAC_SHUT_DOWN_ALL and the distributed DN and
        // switchover branches never use the node.
        if (task.getRemoteHost() != null && !task.getRemoteHost().toString().isEmpty()) {
            currentNode = clusterInfo.get(task.getRemoteHost());
        }

        // And the real TAC task processing here.
        switch (fanEventType) {
            case TAC_SHUT_DOWN_ALL:
                TacTracker.tacShutDownAll(task, clusterInfo);
                break;
            case TAC_SHUT_DOWN_NODE:
                // Node shutdown requires the reported node in both modes, unlike the DN and
                // switchover cases, which check it only when not distributed.
                checkCurrentNode(currentNode, task);
                if (!DBConnectionTracker.isAltDist(task.getAltClusterId())) {
                    TacTracker.tacShutDownInstance(task, clusterInfo, currentNode);
                } else {
                    // The CN and master-DN flags must be set on the task before the distributed
                    // handler reads it.
                    dealTaskType();
                    TacTracker.tacDistShutDownNodeInstance(task, clusterInfo, currentNode);
                }
                break;
            case TAC_SHUT_DOWN_DN:
                if (!DBConnectionTracker.isAltDist(task.getAltClusterId())) {
                    checkCurrentNode(currentNode, task);
                    TacTracker.tacShutDownDn(task, clusterInfo, currentNode);
                } else {
                    // In a distributed cluster a DN shutdown acts only when the master DN is
                    // invalid; otherwise the cluster info is left unchanged.
                    if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
                        TacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                    }
                }
                break;
            case TAC_SWITCHER_OVER:
                if (!DBConnectionTracker.isAltDist(task.getAltClusterId())) {
                    checkCurrentNode(currentNode, task);
                    FanDBNodeInfo masterNode =
                            DBConnectionTracker.getClusterMasterNode(task.getAltClusterId());
                    TacTracker.tacSwitchoverNode(task, currentNode, masterNode);
                } else {
                    TacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                }
                break;
            // Any other event type changes nothing, and run continues with the reconnection.
            default:
                break;
        }
    }

    private void checkCurrentNode(FanDBNodeInfo currentNode,
                                  FanTask task) throws ALTException {
        if (currentNode == null) {
            throw new ALTException("can't find " + task.getRemoteHost() + " in clusterInfo");
        }
    }

    /**
     * Records on the task whether CNs went down (any entry in remoteHosts) and whether the master
     * DN went down (primary status MASTER_DN_INVALID).
     */
    private void dealTaskType() {
        // 1、get the type of down cn
        List<String> remoteHosts = task.getRemoteHosts();
        if (remoteHosts != null && !remoteHosts.isEmpty()) {
            task.setCnType(TaskCnType.CN_CLOSED);
        } else {
            task.setCnType(TaskCnType.CN_NOT_CLOSED);
        }

        // 2、get the type of down dn
        if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_CLOSED);
        } else {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_NOT_CLOSED);
        }
    }

    /**
     * Retries the GNS connection once a second until it succeeds or times out.
     *
     * @param task FanTask
     * @throws ALTException if the GNS could not be reconnected in time
     */
    private void reconnectToGns(FanTask task) throws ALTException {
        LOGGER.info("begin reconnect to gns");
        String altClusterId = task.getAltClusterId();
        long timeoutTime = System.currentTimeMillis() + GNS_RECONNECT_EXPIRE_TIME;
        // The loop ends on the two-minute deadline, on a TacTracker timeout for the cluster, on a
        // successful connection, or on an interrupt. With one second of sleep per failed attempt,
        // that is about 120 attempts at most.
        while (System.currentTimeMillis() < timeoutTime && !TacTracker.tacIsTimeOut(altClusterId)) {
            // 重连gns
            GnsConnectionResult result =
                    Driver.makeGnsConnection(task.getGnsConnection().getProperties());
            if (result.isConnectSuccess()) {
                return;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException interruptedException) {
                // An interrupt stops retrying and falls through to the timeout handling below.
                break;
            }
        }
        // TAC is stopped only when TacTracker itself reports the timeout. A plain deadline expiry
        // or an interrupt only throws.
        if (TacTracker.tacIsTimeOut(altClusterId)) {
            TacTracker.stopTac(altClusterId);
        }
        throw new ALTException("tac reconnectToGns timeout, the tac FanTask is "
                + task);
    }

    @Override
    public String toString() {
        return "TacTaskProcessingThread{"
                + "gnsConnection=" + gnsConnection
                + ", task=" + task
                + '}';
    }
}
