package com.huawei.opengauss.jdbc.jdbc.ac.connection;

/**
 * The outcome of opening a GNS session.
 */
public class GnsConnectionResult {
    private final boolean isConnectSuccess;

    public GnsConnectionResult(boolean isConnectSuccess) {
        this.isConnectSuccess = isConnectSuccess;
    }

    public boolean isConnectSuccess() {
        return isConnectSuccess;
    }
}
