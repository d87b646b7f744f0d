/*
 * Holds the state kept for one database node: the connections attached to it, its last known
 * status, whether FCF still treats it as usable, and whether it is in TAC status.
 * DBConnectionTracker creates these per LAN host and changes them as cluster messages and node
 * events arrive. A new instance starts with status UNKNOWN, FCF active, TAC off and an empty
 * synchronized list, which is also what tracker lookups return when no master is found.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class FanDBNodeInfo {
    /**
     * Records the list of actual connections for each host.
     */
    private List<PgConnection> connections = Collections.synchronizedList(new LinkedList<>());

    /**
     * Each configured host status
     */
    private FanDBNodeStatus dBNodeStatus = FanDBNodeStatus.UNKNOWN;

    /**
     * In fcf direct connection mode, whether the current host is available.
     */
    private boolean isFcfActive = true;

    /**
     * Whether the node is in TAC status.
     */
    private boolean isInTacStatus;

    public boolean getIsInTacStatus() {
        return isInTacStatus;
    }

    public void setIsInTacStatus(boolean isInTacStatus) {
        this.isInTacStatus = isInTacStatus;
    }

    public List<PgConnection> getConnections() {
        return connections;
    }

    /**
     * A list passed here replaces the default one as given, without the synchronized wrapping.
     */
    public void setConnections(List<PgConnection> connections) {
        this.connections = connections;
    }

    public FanDBNodeStatus getDBNodeStatus() {
        return dBNodeStatus;
    }

    public void setDBNodeStatus(FanDBNodeStatus dBNodeStatus) {
        this.dBNodeStatus = dBNodeStatus;
    }

    public boolean getIsFcfActive() {
        return isFcfActive;
    }

    public void setIsFcfActive(boolean isFcfActive) {
        this.isFcfActive = isFcfActive;
    }

    @Override
    public String toString() {
        // Connections are left out, so the output stays short however many are tracked.
        return "FanDBNodeInfo{" + "dBNodeStatus=" + dBNodeStatus + ", isFcfActive=" + isFcfActive + ", isInTacStatus="
                + isInTacStatus + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FanDBNodeInfo)) {
            return false;
        }
        FanDBNodeInfo that = (FanDBNodeInfo) o;
        // Includes the connection list, so two nodes with equal flags and status differ once their
        // lists hold different connections.
        return isFcfActive == that.isFcfActive && isInTacStatus == that.isInTacStatus
                && dBNodeStatus == that.dBNodeStatus && Objects.equals(connections, that.connections);
    }

    @Override
    public int hashCode() {
        // The hash includes the mutable connection list, so it changes whenever a connection is
        // added or removed.
        return Objects.hash(connections, dBNodeStatus, isFcfActive, isInTacStatus);
    }
}
