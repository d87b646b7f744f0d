/*
 * Checks the GNS wire format byte by byte without a database. It covers the layout of the startup
 * packet the driver sends, the parsing of each message type it receives, and the byte conversion
 * helpers under split input and concurrent use. Messages are built with little-endian ByteBuffers
 * and fed to GnsConnectionImpl through a loopback socket in small pieces, so reads must assemble
 * values that span several writes.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnectionImpl;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.ClusterType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanDBNodeStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.MasterStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.TaskGnsType;
import com.huawei.opengauss.jdbc.jdbc.ac.util.ByteConvertUtil;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.SocketFactory;

public class GnsProtocolTest {
    @Test
    public void startupPacketLayout() throws Exception {
        Properties props = new Properties();
        props.setProperty("spUser", "alice");
        props.setProperty("spNodeName", "node1");
        props.setProperty("spHost", "h");
        props.setProperty("nodeId", "7");
        ByteBuffer packet = ByteBuffer.wrap(new GnsStartupPacket(props).toBytes());
        // The packet is 128 bytes and starts with its own length as a big-endian int, while the
        // ints after the fixed-width text fields are little-endian.
        assertEquals(128, packet.capacity());
        assertEquals(128, packet.getInt());
        // The text fields are zero-padded and fixed-width: spUser is 32 bytes at offset 4,
        // spNodeName 64 at 36 and spHost 16 at 100, ending at 116.
        assertEquals("alice", text(packet.array(), 4, 32));
        assertEquals("node1", text(packet.array(), 36, 64));
        assertEquals("h", text(packet.array(), 100, 16));
        packet.order(ByteOrder.LITTLE_ENDIAN).position(116);
        assertEquals(7, packet.getInt());
        assertEquals(6, packet.getInt());
        assertEquals(0, packet.getInt());
    }

    @Test
    public void messagesAreParsedWhenTheyArriveInPieces() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread gns = new Thread(() -> {
                try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
                    new DataInputStream(client.getInputStream()).readFully(new byte[128]);
                    // The init body holds three ints, the first of which, 1, is read as
                    // DISTRIBUTED below. Two 54-byte host entries follow, each a 46-byte
                    // zero-padded address, a port and a status: 12 + 2 * 54 = 120 bytes.
                    ByteBuffer init = le(12 + 2 * 54).putInt(1).putInt(0).putInt(2);
                    init.put(host("10.0.0.1")).putInt(5432).putInt(1).put(host("10.0.0.2")).putInt(5433).putInt(2);
                    // The event body holds four single bytes, three 46-byte host slots with only
                    // the middle one set, the port, role code 98 and a state byte, 151 bytes in
                    // all.
                    ByteBuffer event = le(4 + 3 * 46 + 9).put((byte) 'F').put((byte) 18).put((byte) 'N').put((byte) 0);
                    event.put(host("")).put(host("10.0.0.2")).put(host("")).putInt(5433).putInt(98).put((byte) 3);
                    // The stream is an 'R' with eight raw bytes, then framed I, F and E messages,
                    // and last an 'E' whose length is cut off after two of its four bytes.
                    byte[] stream = concat(new byte[] {'R', 1, 2, 3, 4, 5, 6, 7, 8}, framed('I', init.array()),
                            framed('F', event.array()), framed('E', "gone\0\0".getBytes(StandardCharsets.UTF_8)),
                            new byte[] {'E', 9, 0});
                    // Seven-byte writes with pauses split fields across reads; for example, the
                    // 8-byte value after 'R' arrives over two writes.
                    for (int i = 0; i < stream.length; i += 7) {
                        out.write(stream, i, Math.min(7, stream.length - i));
                        out.flush();
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            gns.start();
            GnsConnection connection = new GnsConnectionImpl("c", new HostSpec("127.0.0.1", server.getLocalPort()),
                    new Properties());
            connection.connect(SocketFactory.getDefault(), 5000);
            assertEquals('R', connection.receiveMsgType());
            // Bytes 1 to 8 read little-endian give 0x0807060504030201.
            assertEquals(0x0807060504030201L, connection.receiveInt8());

            assertEquals('I', connection.receiveMsgType());
            InitDBConnMsg init = connection.receiveInitMsg();
            assertEquals(ClusterType.DISTRIBUTED, init.getDist());
            assertEquals(Arrays.asList(new HostSpec("10.0.0.1", 5432), new HostSpec("10.0.0.2", 5433)),
                    init.getHostSpecs());
            assertEquals(Arrays.asList(1, 2), init.getHostStatuses());

            assertEquals('F', connection.receiveMsgType());
            FanTask task = connection.receiveFanMsg();
            assertEquals(TaskGnsType.GNS_CLOSED, task.getGnsType());
            assertEquals(FanEventType.TAC_SHUT_DOWN_DN, task.getFanEventType());
            assertEquals(MasterStatus.MASTER_DN_INVALID, task.getPriStatus());
            // Empty host slots are dropped, leaving only the middle one.
            assertEquals(Arrays.asList("10.0.0.2"), task.getRemoteHosts());
            assertEquals(5433, task.getPort());
            assertEquals(FanDBNodeStatus.DOWN, task.getRole());
            assertEquals(3, task.getDnState());
            assertSame(connection, task.getGnsConnection());

            assertEquals('E', connection.receiveMsgType());
            assertEquals("gone", connection.receiveErrorMsg().toString());
            assertEquals('E', connection.receiveMsgType());
            try {
                connection.receiveErrorMsg();
                fail("a message cut off in its length was read");
            } catch (EOFException expected) {
                // the session ended inside the message
            }
            connection.close();
            gns.join();
        }
    }

    @Test
    public void intsAndStringsAreConvertedWholeAndApart() throws Exception {
        // int4 is big-endian. The second call comes before the check, so the check fails if a
        // later call overwrites the array that an earlier one returned.
        byte[] one = ByteConvertUtil.int4(1);
        ByteConvertUtil.int4(2);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, one);

        InputStream pieces = new SequenceInputStream(Collections.enumeration(Arrays.asList(
                new ByteArrayInputStream(new byte[] {'a', 'b'}), new ByteArrayInputStream(new byte[] {'c', 0, 7, 0}),
                new ByteArrayInputStream(new byte[] {0, 1}))));
        // Four bytes spread over two inner streams give "abc" with the NUL dropped. The next int
        // takes the rest of the second stream and the third: 7, 0, 0, 1 read little-endian (false)
        // is 0x01000007.
        assertEquals("abc", ByteConvertUtil.stringFrom(pieces, 4, true));
        assertEquals(0x01000007, ByteConvertUtil.int4From(pieces, false));

        ExecutorService threads = Executors.newFixedThreadPool(2);
        Callable<Boolean> decode = () -> {
            // Each thread decodes its own 200000 values, starting at its thread id shifted left by
            // 20, big-endian (true) as putInt writes them; any mismatch under concurrent calls
            // returns false.
            int first = (int) Thread.currentThread().getId() << 20;
            for (int value = first; value < first + 200000; value++) {
                byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
                if (ByteConvertUtil.int4From(new ByteArrayInputStream(bytes), true) != value) {
                    return false;
                }
            }
            return true;
        };
        for (Future<Boolean> decoded : threads.invokeAll(Arrays.asList(decode, decode))) {
            assertTrue(decoded.get());
        }
        threads.shutdown();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] host(String host) {
        return Arrays.copyOf(host.getBytes(StandardCharsets.UTF_8), 46);
    }

    private static byte[] framed(char type, byte[] body) {
        // A frame is the type byte, then the body length as a little-endian int that excludes the
        // header, then the body.
        return le(5 + body.length).put((byte) type).putInt(body.length).put(body).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    private static String text(byte[] bytes, int offset, int length) {
        String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
        // Cuts the decoded text at the first NUL, or keeps it whole when there is none.
        return text.substring(0, text.indexOf(0) < 0 ? text.length() : text.indexOf(0));
    }
}
