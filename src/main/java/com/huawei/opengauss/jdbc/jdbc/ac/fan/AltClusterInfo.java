/*
 * Holds a cluster snapshot: a per-host map of node information, whether the cluster is centralized
 * or distributed, and its backup role. getClusterInfo returns the live concurrent map by
 * reference, so callers' changes affect this object, and setClusterInfo replaces it wholesale. The
 * dist and clusterRole fields are plain fields with no synchronization.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterRole;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * cluster information.
 */
public class AltClusterInfo {
    private ConcurrentHashMap<HostSpec, FanDBNodeInfo> clusterInfo = new ConcurrentHashMap<>();
    private ClusterType dist;
    private ClusterRole clusterRole;

    public ConcurrentHashMap<HostSpec, FanDBNodeInfo> getClusterInfo() {
        return clusterInfo;
    }

    public void setClusterInfo(ConcurrentHashMap<HostSpec, FanDBNodeInfo> clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public ClusterType getDist() {
        return dist;
    }

    public void setDist(ClusterType dist) {
        this.dist = dist;
    }

    public ClusterRole getClusterRole() {
        return clusterRole;
    }

    public void setClusterRole(ClusterRole clusterRole) {
        this.clusterRole = clusterRole;
    }

    @Override
    public String toString() {
        // The node map is left out, so only dist and clusterRole are printed.
        return "AltClusterInfo{"
                + "dist=" + dist
                + ", clusterRole=" + clusterRole
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AltClusterInfo)) {
            return false;
        }
        AltClusterInfo that = (AltClusterInfo) o;
        // Enums compare by identity and the map compares by its entries; hashCode uses the same
        // three fields so equal objects hash alike.
        return dist == that.dist
                && clusterRole == that.clusterRole
                && Objects.equals(clusterInfo, that.clusterInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterInfo, dist, clusterRole);
    }
}
