package com.huawei.opengauss.jdbc.core;

import com.huawei.opengauss.jdbc.util.PSQLException;

import java.util.Properties;

import javax.net.SocketFactory;

/**
 * Gives the socket factory of a connection.
 */
public class SocketFactoryFactory {
    /**
     * Returns the socket factory for the given properties.
     *
     * @param info the connection properties
     * @return the default socket factory
     * @throws PSQLException if the socket factory can't be made
     */
    public static SocketFactory getSocketFactory(Properties info) throws PSQLException {
        return SocketFactory.getDefault();
    }
}
