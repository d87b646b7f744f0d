/*
 * Carries a GNS session over one PGStream. connect opens the socket and sends the startup packet.
 * A listening caller then reads a type byte with receiveMsgType and calls the matching receive
 * method to read the body. A daemon timer sends 'H' heartbeats while acks go out from the caller's
 * thread. Both writers pass through sendWithTime, which holds sendLock so neither breaks the
 * other's packet. close stops the timer first, then the stream.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.connection;

import com.huawei.opengauss.jdbc.core.PGStream;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterRole;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTask;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.GnsStartupPacket;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.InitDBConnMsg;
import com.huawei.opengauss.jdbc.jdbc.ac.util.ByteConvertUtil;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.HostSpec;
import com.huawei.opengauss.jdbc.util.ServerErrorMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

/**
 * A GNS session over a PGStream. Integers are 4 bytes little-endian; hosts are 46 bytes of UTF-8,
 * NUL-padded; the 'F', 'I' and 'E' messages carry an int4 body length before the body.
 */
public class GnsConnectionImpl implements GnsConnection {
    private static Log LOGGER = Logger.getLogger(GnsConnectionImpl.class.getName());
    /**
     * In milliseconds, as Timer takes them; used as both the first delay and the period, so the
     * first heartbeat leaves two seconds after the timer starts.
     */
    private static final long HEART_BEAT_PERIOD = 2000;
    /**
     * Fixed width of each host field in the 'I' message, read whole even when the name is shorter.
     */
    private static final int HOST_LENGTH = 46;
    private final String altClusterId;
    private final HostSpec gnsServer;
    private final Properties props;
    /**
     * The heartbeat timer and the TAC acks write through this lock, so their packets never mix.
     */
    private final Object sendLock = new Object();
    /**
     * Null until connect has opened the socket; every receive and send assumes connect ran first,
     * while close checks for null.
     */
    private PGStream pgStream;
    /**
     * Null until startHeartBeatTimerTask runs, which is why close checks it before cancelling.
     */
    private Timer heartBeatTimer;

    /**
     * A session, not yet connected, with one GNS of a cluster.
     *
     * @param altClusterId the cluster
     * @param gnsServer the GNS
     * @param props the properties of the connection that opens it
     */
    public GnsConnectionImpl(String altClusterId, HostSpec gnsServer, Properties props) {
        this.altClusterId = altClusterId;
        this.gnsServer = gnsServer;
        this.props = props;
    }

    @Override
    public void connect(SocketFactory socketFactory, int timeoutMillis) throws ALTException, IOException {
        try {
            // Only a failure to open the socket becomes an ALTException; a failure while sending
            // the startup packet below leaves as a plain IOException.
            pgStream = new PGStream(socketFactory, gnsServer, timeoutMillis);
        } catch (IOException e) {
            throw new ALTException("Can't connect to gns " + gnsServer + ": " + e.getMessage(), e);
        }
        pgStream.send(new GnsStartupPacket(props).toBytes());
        // Flush so the startup packet leaves now instead of waiting in the stream's buffer.
        pgStream.flush();
    }

    @Override
    public char receiveMsgType() throws IOException {
        return (char) pgStream.receiveChar();
    }

    @Override
    public long receiveInt8() throws IOException {
        byte[] bytes = pgStream.receive(8);
        long value = 0;
        // Walks from the last byte down, so byte 0 ends as the low byte, little-endian, the order
        // sendWithTime writes: bytes 01 02 00 00 00 00 00 00 give 0x0201 = 513. The mask stops
        // bytes above 127 from sign-extending.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 255);
        }
        return value;
    }

    @Override
    public FanTask receiveFanMsg() throws IOException {
        FanTask fanTask = new FanTask();
        fanTask.deserialize(receiveBody());
        // Ties the event to the session it came in on.
        fanTask.setConn(this);
        return fanTask;
    }

    @Override
    public void receiveHeartBeatRes() throws IOException {
        // The 8 bytes are taken as the time the heartbeat was sent, so the logged figure is the
        // round trip measured on this machine's clock.
        long sendTime = receiveInt8();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("gns " + gnsServer + " answered a heartbeat after "
                    + (System.currentTimeMillis() - sendTime) + " ms");
        }
    }

    @Override
    public ServerErrorMessage receiveErrorMsg() throws IOException {
        return new ServerErrorMessage(ByteConvertUtil.removeSuffix(new String(receiveBody(), StandardCharsets.UTF_8)));
    }

    @Override
    public InitDBConnMsg receiveInitMsg() throws IOException {
        ByteArrayInputStream body = new ByteArrayInputStream(receiveBody());
        InitDBConnMsg initDBConnMsg = new InitDBConnMsg();
        // Body layout: cluster type, role and node count as int4, then for each node a 46-byte
        // host, an int4 port and an int4 status; two nodes make 12 + 2 × 54 = 120 bytes.
        initDBConnMsg.setDist(ClusterType.of(ByteConvertUtil.int4From(body, false)));
        initDBConnMsg.setClusterRole(ClusterRole.of(ByteConvertUtil.int4From(body, false)));
        int nodeCount = ByteConvertUtil.int4From(body, false);
        List<HostSpec> hostSpecs = new ArrayList<>();
        List<Integer> hostStatuses = new ArrayList<>();
        // A zero count leaves both lists empty; the lists stay in step, status i belonging to host
        // i.
        for (int i = 0; i < nodeCount; i++) {
            String host = ByteConvertUtil.stringFrom(body, HOST_LENGTH, true);
            hostSpecs.add(new HostSpec(host, ByteConvertUtil.int4From(body, false)));
            hostStatuses.add(ByteConvertUtil.int4From(body, false));
        }
        initDBConnMsg.setHostSpecs(hostSpecs);
        initDBConnMsg.setHostStatuses(hostStatuses);
        return initDBConnMsg;
    }

    /**
     * Reads a message body whole, after its int4 length.
     */
    private byte[] receiveBody() throws IOException {
        // Reading the whole body first lets the parsers work on a byte array, and the stream stays
        // aligned on the next type byte even if a parser reads less.
        return pgStream.receive(ByteConvertUtil.receiveInt4(pgStream));
    }

    @Override
    public void startHeartBeatTimerTask() {
        // A daemon thread, so the timer does not by itself keep the JVM running.
        heartBeatTimer = new Timer("GnsHeartBeat-" + altClusterId, true);
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    sendWithTime('H');
                } catch (IOException e) {
                    // The listening thread sees the broken session too and ends it.
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn("Can't send a heartbeat to gns " + gnsServer + ": " + e.getMessage());
                    }
                }
            }
        }, HEART_BEAT_PERIOD, HEART_BEAT_PERIOD);
    }

    @Override
    public void sendAckPacket() throws IOException {
        sendWithTime('A');
    }

    /**
     * Sends the type byte and the current time in milliseconds as 8 bytes.
     */
    private void sendWithTime(char type) throws IOException {
        // One type byte, then the time as 8 little-endian bytes: for a time of 0x0102 the bytes
        // after the type are 02 01 00 00 00 00 00 00.
        byte[] packet = new byte[9];
        packet[0] = (byte) type;
        long now = System.currentTimeMillis();
        for (int i = 1; i < packet.length; i++) {
            packet[i] = (byte) now;
            now >>>= 8;
        }
        // Flush inside the lock too, so each packet leaves whole before the other writer starts.
        synchronized (sendLock) {
            pgStream.send(packet);
            pgStream.flush();
        }
    }

    @Override
    public void close() {
        if (heartBeatTimer != null) {
            // Cancelling first stops further heartbeats from being scheduled onto the stream
            // closed below.
            heartBeatTimer.cancel();
        }
        if (pgStream != null) {
            try {
                // A failure here is only logged at debug, so close never throws.
                pgStream.close();
            } catch (IOException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Error closing the session with gns " + gnsServer + ": " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String getAltClusterId() {
        return altClusterId;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public String toString() {
        return "GnsConnectionImpl{"
                + "altClusterId='" + altClusterId + '\''
                + ", gnsServer=" + gnsServer
                + '}';
    }
}
