package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * The ClusterType, whether the cluster is distributed.
 */
public enum ClusterType {
    /** Unknown cluster type */
    UNKNOWN(999),
    CENTRALIZED(0),
    DISTRIBUTED(1);

    private final int value;

    ClusterType(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0 or 1 returns UNKNOWN rather than null.
     */
    public static ClusterType of(int value) {
        for (ClusterType v : ClusterType.values()) {
            if (value == v.value) {
                return v;
            }
        }
        return UNKNOWN;
    }
}
