/*
 * Mutable data holder describing a cluster as a host list, a parallel list of integer statuses, a
 * cluster id, a cluster type and a cluster role. Each field is set and read independently through
 * its accessors, and equality and hashing both cover all five fields.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterRole;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.util.List;
import java.util.Objects;

/**
 * Fan initializes node information and stores it into fan tracker
 */
public class InitDBConnMsg {
    private List<HostSpec> hostSpecs;
    /**
     * Held separately from hostSpecs; nothing in this class checks that the two lists have the
     * same length or order.
     */
    private List<Integer> hostStatuses;
    private String altClusterId;
    /**
     * Holds the cluster type even though the field is named dist; toString prints it under the
     * label clusterType.
     */
    private ClusterType dist;
    private ClusterRole clusterRole;

    public List<Integer> getHostStatuses() {
        return hostStatuses;
    }

    public void setHostStatuses(List<Integer> hostStatuses) {
        this.hostStatuses = hostStatuses;
    }

    public List<HostSpec> getHostSpecs() {
        return hostSpecs;
    }

    public void setHostSpecs(List<HostSpec> hostSpecs) {
        this.hostSpecs = hostSpecs;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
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
        return "InitDBConnMsg{"
                + "hostSpecs=" + hostSpecs
                + ", hostStatuses=" + hostStatuses
                + ", altClusterId='" + altClusterId + '\''
                + ", clusterType=" + dist
                + ", clusterRole=" + clusterRole
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InitDBConnMsg)) {
            return false;
        }
        InitDBConnMsg that = (InitDBConnMsg) o;
        // The enum fields are compared with ==, which is sufficient because each enum constant is
        // a single instance; the lists and the string use Objects.equals, so a null field matches
        // only another null.
        return dist == that.dist
                && clusterRole == that.clusterRole
                && Objects.equals(hostSpecs, that.hostSpecs)
                && Objects.equals(hostStatuses, that.hostStatuses)
                && Objects.equals(altClusterId, that.altClusterId);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal messages always produce equal
        // hash codes.
        return Objects.hash(hostSpecs, hostStatuses, altClusterId, dist, clusterRole);
    }
}
