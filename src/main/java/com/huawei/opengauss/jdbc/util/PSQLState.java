package com.huawei.opengauss.jdbc.util;

/**
 * The SQLStates of the errors that the driver raises itself.
 */
public enum PSQLState {
    /**
     * No host accepted the connection.
     */
    CONNECTION_UNABLE_TO_CONNECT("08001"),
    /**
     * A URL property has a value that can't be used, such as a port that is not a number.
     */
    INVALID_PARAMETER_VALUE("22023"),
    /**
     * The peer broke the protocol.
     */
    PROTOCOL_VIOLATION("08P01");

    private final String state;

    PSQLState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
