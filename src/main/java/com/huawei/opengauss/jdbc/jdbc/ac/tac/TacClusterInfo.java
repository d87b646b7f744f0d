package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanDBNodeInfo;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TacClusterInfo is used to save unavailable and available nodes in the maintenance mode of the database.
 * maintenanceNodes: List of nodes in the database's maintenance state
 * reConnectNodes: List of nodes requiring reconnection
 * thread: Thread handling ALT
 * isTimeOut: is the maximum duration for handling ALT timeout
 */
public class TacClusterInfo {
    private TacTaskProcessingThread thread;
    private List<FanDBNodeInfo> maintenanceNodes = new ArrayList<>();
    private List<FanDBNodeInfo> reConnectNodes = new ArrayList<>();
    /**
     * Atomic so that a timeout set on one thread is seen by readers on other threads. The other
     * fields are plain and carry no such visibility guarantee.
     */
    private final AtomicBoolean isTimeOut = new AtomicBoolean(false);
    private FanTask task;
    private FanDBNodeStatus reConnFanDBNodeStatus;
    private FanEventType reConnFanEventType;
    private HostSpec reConnFanRemoteHost;
    private boolean isGnsClosedInTac = false;
    /**
     * The map is concurrent, but that gives no synchronization to the lists stored as its values.
     */
    private ConcurrentHashMap<String, List<Object>> suspendThreads = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, List<Object>> getSuspendThreads() {
        return suspendThreads;
    }

    public void setSuspendThreads(
            ConcurrentHashMap<String, List<Object>> suspendThreads) {
        // Stores the caller's map reference, so later changes made through either reference are
        // shared.
        this.suspendThreads = suspendThreads;
    }

    public boolean isGnsClosedInTac() {
        return isGnsClosedInTac;
    }

    public void setGnsClosedInTac(boolean isGnsClosedInTac) {
        this.isGnsClosedInTac = isGnsClosedInTac;
    }

    /**
     * set reConnection's mark
     *
     * @param fanDBNodeStatus The role of the database node that needs to be reconnected
     * @param fanEventType Fan Event type that needs to be reconnected
     */
    public void setReConnectMark(FanDBNodeStatus fanDBNodeStatus, FanEventType fanEventType) {
        setReConnFanEventType(fanEventType);
        setReConnFanDBNodeStatus(fanDBNodeStatus);
    }

    public FanDBNodeStatus getReConnFanDBNodeStatus() {
        return this.reConnFanDBNodeStatus;
    }

    public void setReConnFanDBNodeStatus(FanDBNodeStatus reConnFanRole) {
        this.reConnFanDBNodeStatus = reConnFanRole;
    }

    /**
     * Returns the value stored by setReConnFanEventType and setReConnectMark.
     */
    public FanEventType getReConnTaskEventType() {
        return this.reConnFanEventType;
    }

    public void setReConnFanEventType(FanEventType fanEventType) {
        this.reConnFanEventType = fanEventType;
    }

    public HostSpec getReConnFanRemoteHost() {
        return this.reConnFanRemoteHost;
    }

    public void setReConnFanRemoteHost(HostSpec reConnFanRemoteHost) {
        this.reConnFanRemoteHost = reConnFanRemoteHost;
    }

    public FanTask getTask() {
        return this.task;
    }

    public void setTask(FanTask task) {
        this.task = task;
    }

    public TacTaskProcessingThread getThread() {
        return thread;
    }

    public void setThread(TacTaskProcessingThread thread) {
        this.thread = thread;
    }

    public List<FanDBNodeInfo> getMaintenanceNodes() {
        return maintenanceNodes;
    }

    public void setMaintenanceNodes(List<FanDBNodeInfo> maintenanceNodes) {
        // Stores the caller's list reference, not a copy, so later changes the caller makes show
        // up here.
        this.maintenanceNodes = maintenanceNodes;
    }

    /**
     * set database node that is in unavailable state
     *
     * @param targetDBNode the target node that is in unavailable state
     */
    public void setMaintenanceNodes(FanDBNodeInfo targetDBNode) {
        // Replaces the whole list with a new one-element list rather than appending. A null node
        // gives a list that holds null.
        List<FanDBNodeInfo> fanNodeInfoList = new ArrayList<FanDBNodeInfo>();
        fanNodeInfoList.add(targetDBNode);
        setMaintenanceNodes(fanNodeInfoList);
    }

    public List<FanDBNodeInfo> getReConnectNodes() {
        return reConnectNodes;
    }

    public void setReConnectNodes(List<FanDBNodeInfo> reConnectNodes) {
        this.reConnectNodes = reConnectNodes;
    }

    /**
     * set database node that is in need reconnect state
     *
     * @param fanDBNodeInfo the database node that is in need reconnect state
     */
    public void setReConnectNodes(FanDBNodeInfo fanDBNodeInfo) {
        // Replaces any earlier reconnect nodes. Use addReConnectNode to accumulate nodes instead.
        List<FanDBNodeInfo> fanNodeInfoList = new ArrayList<FanDBNodeInfo>();
        fanNodeInfoList.add(fanDBNodeInfo);
        setReConnectNodes(fanNodeInfoList);
    }

    /**
     * add database node that is in need reconnect state
     *
     * @param fanDBNodeInfo the database node that is in need reconnect state
     */
    public void addReConnectNode(FanDBNodeInfo fanDBNodeInfo) {
        // setReConnectNodes(List) can store null, so the list is created here on first add.
        if (reConnectNodes == null) {
            reConnectNodes = new ArrayList<>();
            reConnectNodes.add(fanDBNodeInfo);
        } else {
            reConnectNodes.add(fanDBNodeInfo);
        }

    }

    public boolean getIsTimeOut() {
        return this.isTimeOut.get();
    }

    /**
     * set TAC timeout status
     *
     * @param isTimeOut whether TAC is timeout or not
     */
    public void setIsTimeOut(boolean isTimeOut) {
        this.isTimeOut.set(isTimeOut);
    }

    @Override
    public String toString() {
        return "TacClusterInfo{"
                + "thread=" + thread
                + ", targetDBNodes=" + maintenanceNodes
                + ", needReConnectNodes=" + reConnectNodes
                + ", isTimeOut=" + isTimeOut
                + ", task=" + task
                + ", reConnFanRole=" + reConnFanDBNodeStatus
                + ", reConnFanEventStatus=" + reConnFanEventType
                + ", reConnFanRemoteHosts=" + reConnFanRemoteHost
                + ", tacCmClose=" + isGnsClosedInTac
                + ", suspendThreads=" + suspendThreads
                + '}';
    }
}
