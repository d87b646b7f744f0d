package com.huawei.opengauss.jdbc.core;

import com.huawei.opengauss.jdbc.util.HostSpec;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.Encoding;

/**
 * One database session on one host.
 */
public interface QueryExecutor {
    /**
     * Returns the host that the session was opened on.
     *
     * @return the host of the URL that accepted the session
     */
    HostSpec getHostSpec();

    /**
     * Returns the server's own address, with the port of getHostSpec().
     *
     * @return the LAN host, getHostSpec() until it is set
     */
    HostSpec getLanHostSpec();

    /**
     * Sets the server's own address.
     *
     * @param host the address; null leaves the LAN host as it is
     */
    void setLanHostSpec(String host);

    /**
     * Keeps the start time of the server that the session runs on.
     *
     * @param postMasterStartTime the start time as the server gives it
     */
    void setPostMasterStartTime(String postMasterStartTime);

    /**
     * Returns the server end of the session.
     *
     * @return "host:port"
     */
    String getSocketAddress();

    /**
     * Returns the session's encoding.
     *
     * @return the encoding of the text the server sends
     */
    Encoding getEncoding();

    /**
     * Returns the session.
     *
     * @return the underlying connection
     */
    BaseConnection getConnection();

    /**
     * Closes the session; errors are ignored.
     */
    void close();
}
