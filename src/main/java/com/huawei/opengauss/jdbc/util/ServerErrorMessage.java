package com.huawei.opengauss.jdbc.util;

/**
 * The text of an error that a server sent.
 */
public class ServerErrorMessage {
    private final String message;

    public ServerErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
