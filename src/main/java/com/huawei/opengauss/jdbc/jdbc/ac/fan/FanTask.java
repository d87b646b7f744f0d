package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.MasterStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskCnType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskGnsType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskMasterDnType;
import com.huawei.opengauss.jdbc.jdbc.ac.util.ByteConvertUtil;
import com.huawei.opengauss.jdbc.jdbc.ac.util.StringUtil;
import com.huawei.opengauss.jdbc.util.HostSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives and unpacks Fan messages.
 *
 */
public class FanTask {
    /**
     * Fixed width of each remote host slot in a Fan message. Three slots are always read, so they
     * take 3 × 46 = 138 bytes of the message however short the hosts are.
     */
    private static final int REMOTE_HOST_LENGTH = 46;
    private TaskGnsType gnsType;
    private TaskCnType cnType;
    private TaskMasterDnType taskMasterDnType;
    private FanEventType fanEventType;
    /**
     * Kept as the raw char read from the stream, not mapped to an enum.
     */
    private char reason;
    private MasterStatus priStatus;
    private String timestamp;
    /**
     * setFanFromStream only appends and never clears, so deserializing twice into one task
     * accumulates the hosts of both messages.
     */
    private List<String> remoteHosts = new ArrayList<>();
    /**
     * Not read from the stream; it changes only through setRemoteHost.
     */
    private HostSpec remoteHost;
    private int port;
    private FanDBNodeStatus role;
    private int dnState;
    /**
     * Not part of the wire message; GnsConnectThread sets it after the message is received.
     */
    private String altClusterId;
    private GnsConnection gnsConnection;

    /**
     * gns connection
     *
     * @param gnsConnection GnsConnection
     */
    public void setConn(GnsConnection gnsConnection) {
        // Sets the same field as setGnsConnection.
        this.gnsConnection = gnsConnection;
    }

    /**
     * GnsConnection
     *
     * @return GnsConnection
     */
    public GnsConnection getGnsConnection() {
        return this.gnsConnection;
    }

    /**
     * get type
     *
     * @return type
     */
    public TaskGnsType getGnsType() {
        return this.gnsType;
    }

    /**
     * cn type
     *
     * @return TaskCnType
     */
    public TaskCnType getCnType() {
        return this.cnType;
    }

    /**
     * cn type
     *
     * @param cnType cn type
     */
    public void setCnType(TaskCnType cnType) {
        this.cnType = cnType;
    }

    /**
     * type of main dn
     *
     * @return task of main dn type
     */
    public TaskMasterDnType getTaskMasterDnType() {
        return this.taskMasterDnType;
    }

    /**
     * type of main dn
     *
     * @param taskMasterDnType task of main dn type
     */
    public void setTaskMasterDnType(TaskMasterDnType taskMasterDnType) {
        this.taskMasterDnType = taskMasterDnType;
    }

    /**
     * dn role
     *
     * @return dn role
     */
    public FanDBNodeStatus getRole() {
        return this.role;
    }

    /**
     * dn role
     *
     * @param role dn role
     */
    public void setRole(FanDBNodeStatus role) {
        this.role = role;
    }

    /**
     * list of remote ip
     *
     * @return list of remote ip
     */
    public List<String> getRemoteHosts() {
        return this.remoteHosts;
    }

    /**
     * list of remote ip
     *
     * @param remoteHosts list of remote ip
     */
    public void setRemoteHosts(List<String> remoteHosts) {
        // Stores the given list itself, so later setFanFromStream calls append to the caller's
        // list.
        this.remoteHosts = remoteHosts;
    }

    /**
     * port
     *
     * @return port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * setPort
     *
     * @param port port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * remoteHost
     *
     * @return HostSpec
     */
    public HostSpec getRemoteHost() {
        return this.remoteHost;
    }

    /**
     * remoteHost
     *
     * @param remoteHost remoteHost
     */
    public void setRemoteHost(HostSpec remoteHost) {
        this.remoteHost = remoteHost;
    }

    /**
     * time stamp
     *
     * @return time stamp
     */
    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * time stamp
     *
     * @param timestamp time stamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * FanEventType
     *
     * @return FanEventType
     */
    public FanEventType getFanEventType() {
        return this.fanEventType;
    }

    /**
     * get alt cluster id
     *
     * @return alt cluster id
     */
    public String getAltClusterId() {
        return altClusterId;
    }

    /**
     * set alt cluster id
     *
     * @param altClusterId alt cluster id
     */
    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    /**
     * TaskGnsType
     *
     * @param type TaskGnsType
     */
    public void setGnsType(TaskGnsType type) {
        this.gnsType = type;
    }

    /**
     * run type
     *
     * @param fanEventType FanEventType
     */
    public void setFanEventType(FanEventType fanEventType) {
        this.fanEventType = fanEventType;
    }

    /**
     * getReason
     *
     * @return char
     */
    public char getReason() {
        return this.reason;
    }

    /**
     * setReason
     *
     * @param reason char
     */
    public void setReason(char reason) {
        this.reason = reason;
    }

    /**
     * getDnState
     *
     * @return int
     */
    public int getDnState() {
        return this.dnState;
    }

    /**
     * setDnState
     *
     * @param dnState int
     */
    public void setDnState(int dnState) {
        this.dnState = dnState;
    }

    /**
     * setGnsConnection
     *
     * @param gnsConnection gnsConnection
     */
    public void setGnsConnection(GnsConnection gnsConnection) {
        this.gnsConnection = gnsConnection;
    }

    /**
     * MasterStatus
     *
     * @return MasterStatus
     */
    public MasterStatus getPriStatus() {
        return priStatus;
    }

    /**
     * setPriStatus
     *
     * @param priStatus MasterStatus
     */
    public void setPriStatus(MasterStatus priStatus) {
        this.priStatus = priStatus;
    }

    /**
     * deserialize
     *
     * @param msg byte[]
     * @throws IOException IOException
     */
    public void deserialize(byte[] msg) throws IOException {
        setFanFromStream(new ByteArrayInputStream(msg));
    }

    /**
     * setFanFromStream
     *
     * @param bis InputStream
     * @throws IOException IOException
     */
    public void setFanFromStream(InputStream bis) throws IOException {
        // Any value other than 'F', including an unexpected one, counts as not closed.
        gnsType = ByteConvertUtil.charFrom(bis) == 'F' ? TaskGnsType.GNS_CLOSED : TaskGnsType.GNS_NOT_CLOSED;
        // A single raw byte; at end of stream read() returns -1, and that value goes straight to
        // FanEventType.of.
        fanEventType = FanEventType.of(bis.read());
        reason = ByteConvertUtil.charFrom(bis);
        priStatus = MasterStatus.of(ByteConvertUtil.charFrom(bis));
        for (int i = 0; i < 3; i++) {
            String remote = ByteConvertUtil.stringFrom(bis, REMOTE_HOST_LENGTH, true);
            // Empty slots are dropped, so the list holds 0 to 3 entries and an entry's index does
            // not identify its slot.
            if (StringUtil.isNotEmpty(remote)) {
                remoteHosts.add(remote);
            }
        }

        // Port and role use the same int4From form; keep them matching.
        port = ByteConvertUtil.int4From(bis, false);
        role = FanDBNodeStatus.of(ByteConvertUtil.int4From(bis, false));
        // A value from 0 to 255, or -1 if the stream ended before this byte.
        dnState = bis.read();
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "--------FanEventHeader--------" + System.lineSeparator()
                + "type: " + gnsType
                + "fanEventType: " + fanEventType + System.lineSeparator()
                + "priStatus:" + priStatus + System.lineSeparator()
                + "--------FanEventPayload--------" + System.lineSeparator()
                + "remoteHosts: " + remoteHosts + System.lineSeparator()
                + "port: " + port + System.lineSeparator()
                + "role: " + role + System.lineSeparator()
                + "altClusterId:" + altClusterId + System.lineSeparator();
    }
}
