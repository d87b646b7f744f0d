package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * <p>Status means whether the master DB of a specified node is in down status.</p>
 * <p>Definitions:</p>
 * <blockquote>
 * <pre>
 *     UNKNOWN:                                Unknown status
 *     MASTER_DN_INVALID:                      Master DB is exactly down
 *     MASTER_DN_NOT_INVALID:                  Master DB is exactly up
 * </pre>
 * </blockquote>
 */
public enum MasterStatus {
    /**
     * Unknown state.
     */
    UNKNOWN(999),

    /**
     * Master DB down.
     */
    MASTER_DN_INVALID(0),

    /**
     * Master DB up.
     */
    MASTER_DN_NOT_INVALID(1);

    /**
     * Codes must stay unique, or of() returns the first declared match.
     */
    private final int value;

    MasterStatus(int value) {
        this.value = value;
    }

    /**
     * The of method.
     *
     * @param value the value
     * @return return the of method result
     */
    public static MasterStatus of(int value) {
        // Only 0 means down and only 1 means up; every other code, including 999, maps to UNKNOWN.
        for (MasterStatus v : MasterStatus.values()) {
            if (value == v.value) {
                return v;
            }
        }
        return UNKNOWN;
    }
}
