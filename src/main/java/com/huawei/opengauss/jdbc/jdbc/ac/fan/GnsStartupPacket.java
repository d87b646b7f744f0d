/*
 * Builds the fixed-layout startup packet sent to a GNS server, taking its user, node name, host
 * and three integer settings from connection properties, with fallbacks where a key is absent.
 * toBytes() writes a length header, then the three strings each with its own slot width, then the
 * three integers, in that order. Setters can change any value between construction and
 * serialization, and equals and hashCode cover all six values.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.StartupParam;
import com.huawei.opengauss.jdbc.jdbc.ac.util.ByteConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

/**
 * GnsStartUpPacket
 *
 */
public class GnsStartupPacket {
    /**
     * Written as the header; if each str call yields exactly the width it is given, the packet
     * totals 4 + 32 + 64 + 16 + 3 × 4 = 128 bytes, so changing a slot width also means changing
     * this value.
     */
    private static final int GNS_START_UP_PACKET_LENGTH = 128;
    private static final int SP_USER_LENGTH = 32;
    private static final int SP_NODE_NAME_LENGTH = 64;
    private static final int SP_HOST_LENGTH = 16;
    /**
     * These initializers are always replaced by the only constructor, which applies the same
     * fallbacks.
     */
    String spUser = "";
    String spNodeName = "";
    String spHost = "";
    int nodeId = 0;
    int spRemoteType = 6;
    int spIsPostMaster = 0;

    /**
     * GnsStartUpPacket
     *
     * @param prop props
     */
    public GnsStartupPacket(Properties prop) {
        spUser = initParam(prop, StartupParam.SP_USER.getKey(), "");
        spNodeName = initParam(prop, StartupParam.SP_NODE_NAME.getKey(), "");
        spHost = initParam(prop, StartupParam.SP_HOST.getKey(), "");
        // Integer.parseInt throws NumberFormatException when a present property is not a decimal
        // integer; absent keys fall back to "0", "6" and "0".
        nodeId = Integer.parseInt(initParam(prop, StartupParam.NODE_ID.getKey(), "0"));
        spRemoteType = Integer.parseInt(initParam(prop, StartupParam.SP_REMOTE_TYPE.getKey(), "6"));
        spIsPostMaster = Integer.parseInt(initParam(prop, StartupParam.SP_IS_POST_MASTER.getKey(), "0"));
    }

    private String initParam(Properties prop, String key, String defaultValue) {
        // containsKey looks only at entries stored directly in prop, so a value held only in a
        // Properties defaults table is ignored and the fallback is used; an empty string that is
        // present is kept as is.
        if (prop.containsKey(key)) {
            return prop.getProperty(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * toBytes
     *
     * @return byte[]
     * @throws IOException IOException
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serialize(bos);
        return bos.toByteArray();
    }

    private void serialize(ByteArrayOutputStream bos) throws IOException {
        // Write order here is the wire order; the header uses the one-argument int4 and the
        // trailing integers use int4 with false, so keep each call as it is when moving fields.
        bos.write(ByteConvertUtil.int4(GNS_START_UP_PACKET_LENGTH));
        // Each string is passed with its slot width: 32 for the user, 64 for the node name and 16
        // for the host.
        bos.write(ByteConvertUtil.str(spUser, SP_USER_LENGTH));
        bos.write(ByteConvertUtil.str(spNodeName, SP_NODE_NAME_LENGTH));
        bos.write(ByteConvertUtil.str(spHost, SP_HOST_LENGTH));
        // The three integers follow the host slot in the order node id, remote type, then the post
        // master flag.
        bos.write(ByteConvertUtil.int4(nodeId, false));
        bos.write(ByteConvertUtil.int4(spRemoteType, false));
        bos.write(ByteConvertUtil.int4(spIsPostMaster, false));
    }

    /**
     * getSpUser
     *
     * @return String
     */
    public String getSpUser() {
        return spUser;
    }

    /**
     * setSpUser
     *
     * @param spUser String
     */
    public void setSpUser(String spUser) {
        this.spUser = spUser;
    }

    /**
     * getNodeName
     *
     * @return String
     */
    public String getSpNodeName() {
        return spNodeName;
    }

    /**
     * setNodeName
     *
     * @param spNodeName String
     */
    public void setSpNodeName(String spNodeName) {
        this.spNodeName = spNodeName;
    }

    /**
     * getSpHost
     *
     * @return String
     */
    public String getSpHost() {
        return spHost;
    }

    /**
     * setSpHost
     *
     * @param spHost String
     */
    public void setSpHost(String spHost) {
        this.spHost = spHost;
    }

    /**
     * getNodeId
     *
     * @return int
     */
    public int getNodeId() {
        return nodeId;
    }

    /**
     * setNodeId
     *
     * @param nodeId int
     */
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * getSpRemoteType
     *
     * @return int
     */
    public int getSpRemoteType() {
        return spRemoteType;
    }

    /**
     * setSpRemoteType
     *
     * @param spRemoteType int
     */
    public void setSpRemoteType(int spRemoteType) {
        this.spRemoteType = spRemoteType;
    }

    /**
     * getSpIsPostMaster
     *
     * @return int
     */
    public int getSpIsPostMaster() {
        return spIsPostMaster;
    }

    /**
     * setSpIsPostMaster
     *
     * @param spIsPostMaster spIsPostMaster
     */
    public void setSpIsPostMaster(int spIsPostMaster) {
        this.spIsPostMaster = spIsPostMaster;
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "GnsStartUpPacket{"
                + "spUser='" + spUser + '\''
                + ", spNodeName='" + spNodeName + '\''
                + ", spHost='" + spHost + '\''
                + ", nodeId=" + nodeId
                + ", spRemoteType=" + spRemoteType
                + ", spIsPostMaster=" + spIsPostMaster
                + '}';
    }

    /**
     * equals
     *
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsStartupPacket)) {
            return false;
        }
        GnsStartupPacket that = (GnsStartupPacket) o;
        // Compares all six packet values; hashCode uses the same set, so equal packets always hash
        // alike.
        return nodeId == that.nodeId && spRemoteType == that.spRemoteType && spIsPostMaster == that.spIsPostMaster
                && Objects.equals(spUser, that.spUser) && Objects.equals(spNodeName, that.spNodeName)
                && Objects.equals(spHost, that.spHost);
    }

    /**
     * hashCode
     *
     */
    @Override
    public int hashCode() {
        return Objects.hash(spUser, spNodeName, spHost, nodeId, spRemoteType, spIsPostMaster);
    }
}
