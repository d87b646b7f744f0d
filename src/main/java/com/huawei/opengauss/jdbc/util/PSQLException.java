package com.huawei.opengauss.jdbc.util;

import java.sql.SQLException;

/**
 * An SQLException raised by the driver, or carrying an error that a server sent.
 */
public class PSQLException extends SQLException {
    private ServerErrorMessage serverError;

    public PSQLException(String msg, PSQLState state) {
        super(msg, state == null ? null : state.getState());
    }

    /**
     * An exception for an error that a server sent.
     *
     * @param serverError the server's error
     */
    public PSQLException(ServerErrorMessage serverError) {
        super(serverError.toString());
        this.serverError = serverError;
    }

    public ServerErrorMessage getServerErrorMessage() {
        return serverError;
    }
}
