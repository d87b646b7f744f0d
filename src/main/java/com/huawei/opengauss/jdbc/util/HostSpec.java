/*
 * Holds a host name and port, fixed once built; toString gives host:port.
 */
package com.huawei.opengauss.jdbc.util;

import java.util.Objects;

/**
 * A host and port. Equal by host and port, so it can key the tracker maps.
 */
public class HostSpec {
    private final String host;
    private final int port;

    public HostSpec(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HostSpec)) {
            return false;
        }
        HostSpec that = (HostSpec) o;
        // Objects.equals lets two specs with a null host still be equal when their ports match.
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal specs always share a hash.
        return Objects.hash(host, port);
    }
}
