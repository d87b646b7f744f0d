package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * The ClusterRole
 */
public enum ClusterRole {
    /**
     * Unknown cluster role
     */
    UNKNOWN(999),
    /**
     * Not in backup cluster
     */
    NOT_REDUNDANCY_BACKUP(0),
    /**
     * In the backup cluster
     */
    REDUNDANCY_BACKUP(1);

    private final int value;

    ClusterRole(int value) {
        this.value = value;
    }

    /**
     * Maps a numeric role code to its constant; any unlisted code yields UNKNOWN, never null.
     */
    public static ClusterRole of(int value) {
        for (ClusterRole v : ClusterRole.values()) {
            if (value == v.value) {
                return v;
            }
        }
        return UNKNOWN;
    }
}
