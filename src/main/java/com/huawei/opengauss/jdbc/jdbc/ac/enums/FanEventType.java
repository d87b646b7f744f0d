package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * Type of FAN event.
 */
public enum FanEventType {
    /**
     * unknown type.
     */
    UNKNOWN(999),
    /**
     * INIT type.
     */
    INIT(998),
    /**
     * node up.
     */
    NODE_UP(1),
    /**
     * node down.
     */
    NODE_DOWN(2),
    /**
     * fan up.
     */
    FAN_UP(4),
    /**
     * fan coordinator down.
     */
    FAN_CN_DOWN(5),
    /**
     * fan co-ordinator up.
     */
    FAN_CN_UP(6),
    /**
     * fan down.
     */
    FAN_DOWN(8),
    /**
     * not restarting
     */
    NOT_RESTARTING(10),
    /**
     * tac_shut_down_all type.
     */
    TAC_SHUT_DOWN_ALL(16),
    /**
     * tac_shut_down_node type.
     */
    TAC_SHUT_DOWN_NODE(17),
    /**
     * tac_shut_down_dn type.
     */
    TAC_SHUT_DOWN_DN(18),
    /**
     * tac_switcher_over type.
     */
    TAC_SWITCHER_OVER(32),
    /**
     * tac_timeout type.
     */
    TAC_TIMEOUT(64);

    /**
     * Codes must stay unique across constants, or of() returns whichever duplicate is declared
     * first.
     */
    private final int value;

    /**
     * The of method.
     *
     * @param value the value
     * @return return the of method result
     */
    public static FanEventType of(int value) {
        // Compares the code exactly against each constant; an unmatched code gives UNKNOWN instead
        // of null or an exception.
        for (FanEventType v : FanEventType.values()) {
            if (value == v.value) {
                return v;
            }
        }
        return UNKNOWN;
    }

    FanEventType(int value) {
        this.value = value;
    }
}
