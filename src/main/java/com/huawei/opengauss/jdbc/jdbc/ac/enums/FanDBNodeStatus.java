/*
 * Maps the integer status codes of a database node to named constants, falling back to UNKNOWN for
 * any code not listed.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * Status of a database node.
 */
public enum FanDBNodeStatus {
    /**
     * Active master node
     */
    ACTIVE_MASTER(1),
    ACTIVE_SECONDARY(2),
    DOWN(98),
    UNKNOWN(99);

    private final int value;

    FanDBNodeStatus(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in order: of(98) returns DOWN, while an unlisted code such as 3 returns
     * UNKNOWN.
     */
    public static FanDBNodeStatus of(int value) {
        for (FanDBNodeStatus v : FanDBNodeStatus.values()) {
            if (value == v.value) {
                return v;
            }
        }
        return UNKNOWN;
    }
}
