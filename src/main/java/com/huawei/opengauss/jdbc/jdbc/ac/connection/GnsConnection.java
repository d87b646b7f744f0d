package com.huawei.opengauss.jdbc.jdbc.ac.connection;

import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.InitDBConnMsg;
import com.huawei.opengauss.jdbc.util.ServerErrorMessage;

import java.io.IOException;
import java.util.Properties;

import javax.net.SocketFactory;

/**
 * A session with the GNS, the event service of an ALT cluster. Each receive method reads one
 * message, or the rest of it after receiveMsgType.
 */
public interface GnsConnection {
    /**
     * Connects to the GNS and sends the startup packet.
     *
     * @param socketFactory the factory that makes the socket
     * @param timeoutMillis the connect timeout
     * @throws ALTException if the GNS can't be reached
     * @throws IOException if the startup packet can't be sent
     */
    void connect(SocketFactory socketFactory, int timeoutMillis) throws ALTException, IOException;

    /**
     * Reads the type of the next message.
     *
     * @return the type byte
     * @throws IOException if the session is broken
     */
    char receiveMsgType() throws IOException;

    /**
     * Reads an 8-byte integer, the body of an 'R' message.
     *
     * @return the value
     * @throws IOException if the session is broken
     */
    long receiveInt8() throws IOException;

    /**
     * Reads the body of an 'F' message.
     *
     * @return the event, with this connection set on it
     * @throws IOException if the session is broken
     */
    FanTask receiveFanMsg() throws IOException;

    /**
     * Reads the body of an 'H' message, the GNS's answer to a heartbeat.
     *
     * @throws IOException if the session is broken
     */
    void receiveHeartBeatRes() throws IOException;

    /**
     * Reads the body of an 'E' message.
     *
     * @return the error that the GNS sent
     * @throws IOException if the session is broken
     */
    ServerErrorMessage receiveErrorMsg() throws IOException;

    /**
     * Reads the body of an 'I' message.
     *
     * @return the cluster's nodes and their statuses
     * @throws IOException if the session is broken
     */
    InitDBConnMsg receiveInitMsg() throws IOException;

    /**
     * Starts sending heartbeats every few seconds, until close().
     */
    void startHeartBeatTimerTask();

    /**
     * Acknowledges a TAC event.
     *
     * @throws IOException if the session is broken
     */
    void sendAckPacket() throws IOException;

    /**
     * Stops the heartbeats and closes the session.
     */
    void close();

    /**
     * Returns the cluster of this session.
     *
     * @return the altClusterId
     */
    String getAltClusterId();

    /**
     * Returns the properties that the session was opened with.
     *
     * @return the connection properties
     */
    Properties getProperties();
}
