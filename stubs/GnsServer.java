/*
 * Stand-in for the GNS, the event service of an ALT cluster, which this machine can't have. It
 * speaks the driver's GNS protocol: it reads each client's startup packet, accepts the session
 * ('R'), sends the cluster's nodes ('I'), answers heartbeats ('H'), prints acks ('A'), and sends
 * the events ('F') and errors ('E') that a person types or a test asks for.
 *
 * Start: java stubs/GnsServer.java PORT CLUSTER_TYPE HOST:PORT:STATUS...
 *   e.g. java stubs/GnsServer.java 19000 0 127.0.0.1:5432:1 127.0.0.1:5433:2
 * Commands on standard input:
 *   event CODE HOST PORT ROLE [GNS_CLOSED [PRIMARY_STATUS [DN_STATE]]]
 *   error TEXT
 *   drop      (closes the sessions of all clients)
 *   quit
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GnsServer implements Closeable {
    private static final int STARTUP_LENGTH = 128;
    private static final int HOST_LENGTH = 46;
    private final ServerSocket serverSocket;
    private final int clusterType;
    /** "host:port" to status; events set the status to their role. */
    private final Map<String, Integer> nodes = new LinkedHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> startups = new CopyOnWriteArrayList<>();
    private int acks;
    private volatile int heartbeats;

    /**
     * Listens on the loopback address.
     *
     * @param port the port, 0 for any free one
     * @param clusterType 0 centralized, 1 distributed
     * @param nodes the nodes as host:port:status
     * @throws IOException if the port can't be listened on
     */
    public GnsServer(int port, int clusterType, String... nodes) throws IOException {
        this.clusterType = clusterType;
        for (String node : nodes) {
            int status = node.lastIndexOf(':');
            this.nodes.put(node.substring(0, status), Integer.parseInt(node.substring(status + 1)));
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptClients, "gns-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The startup packets received, one line of fields each. */
    public List<String> getStartups() {
        return startups;
    }

    /** How many heartbeats the clients sent. */
    public int getHeartbeats() {
        return heartbeats;
    }

    /**
     * Waits until the clients have sent count acks in all.
     *
     * @return whether they did within the time
     */
    public synchronized boolean awaitAcks(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (acks < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return acks >= count;
    }

    /**
     * Sends an event to every client, and keeps the role as the node's status for later inits.
     */
    public void sendEvent(int eventCode, String host, int port, int role, boolean gnsClosed, int primaryStatus,
            int dnState) {
        synchronized (nodes) {
            nodes.put(host + ":" + port, role);
        }
        ByteBuffer body = ByteBuffer.allocate(4 + 3 * HOST_LENGTH + 9).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) (gnsClosed ? 'F' : 'N')).put((byte) eventCode).put((byte) 'N').put((byte) primaryStatus);
        body.put(hostBytes(host)).put(hostBytes("")).put(hostBytes(""));
        body.putInt(port).putInt(role).put((byte) dnState);
        int sent = sendToAll('F', framed(body.array()));
        System.out.println("event " + eventCode + " for " + host + ":" + port + " role " + role + " gnsClosed "
                + gnsClosed + " primaryStatus " + primaryStatus + " dnState " + dnState + " sent to " + sent
                + " clients");
    }

    /** Sends an error text to every client. */
    public void sendError(String text) {
        int sent = sendToAll('E', framed(text.getBytes(StandardCharsets.UTF_8)));
        System.out.println("error '" + text + "' sent to " + sent + " clients");
    }

    /** Closes the session of every client. */
    public void dropClients() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
        System.out.println("dropped " + clients.size() + " clients");
    }

    @Override
    public void close() {
        closeQuietly(serverSocket);
        dropClients();
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread thread = new Thread(() -> serve(client), "gns-client-" + client.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] startup = new byte[STARTUP_LENGTH];
            in.readFully(startup);
            ByteBuffer packet = ByteBuffer.wrap(startup);
            int length = packet.getInt();
            if (length != STARTUP_LENGTH) {
                send(client, 'E', framed(("bad startup packet length " + length).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            packet.order(ByteOrder.LITTLE_ENDIAN).position(4 + 32 + 64 + 16);
            String fields = "startup from " + client.getRemoteSocketAddress() + ": spUser=" + text(startup, 4, 32)
                    + " spNodeName=" + text(startup, 36, 64) + " spHost=" + text(startup, 100, 16) + " nodeId="
                    + packet.getInt() + " spRemoteType=" + packet.getInt() + " spIsPostMaster=" + packet.getInt();
            startups.add(fields);
            System.out.println(fields);
            clients.add(client);
            send(client, 'R', int8(System.currentTimeMillis()));
            send(client, 'I', framed(initBody()));
            for (int type = in.read(); type >= 0; type = in.read()) {
                byte[] payload = new byte[8];
                in.readFully(payload);
                if (type == 'H') {
                    heartbeats++;
                    System.out.println("heartbeat from " + client.getRemoteSocketAddress());
                    send(client, 'H', payload);
                } else if (type == 'A') {
                    System.out.println("ack from " + client.getRemoteSocketAddress());
                    synchronized (this) {
                        acks++;
                        notifyAll();
                    }
                } else {
                    System.out.println("unknown message type " + type + " from " + client.getRemoteSocketAddress());
                    return;
                }
            }
        } catch (IOException e) {
            // The client is gone.
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private byte[] initBody() {
        synchronized (nodes) {
            ByteBuffer body = ByteBuffer.allocate(12 + nodes.size() * (HOST_LENGTH + 8)).order(ByteOrder.LITTLE_ENDIAN);
            body.putInt(clusterType).putInt(0).putInt(nodes.size());
            for (Map.Entry<String, Integer> node : nodes.entrySet()) {
                int colon = node.getKey().lastIndexOf(':');
                body.put(hostBytes(node.getKey().substring(0, colon)));
                body.putInt(Integer.parseInt(node.getKey().substring(colon + 1))).putInt(node.getValue());
            }
            return body.array();
        }
    }

    private int sendToAll(char type, byte[] payload) {
        int sent = 0;
        for (Socket client : clients) {
            try {
                send(client, type, payload);
                sent++;
            } catch (IOException e) {
                closeQuietly(client);
            }
        }
        return sent;
    }

    private static void send(Socket client, char type, byte[] payload) throws IOException {
        synchronized (client) {
            OutputStream out = client.getOutputStream();
            out.write(type);
            out.write(payload);
            out.flush();
        }
    }

    /** The body after its int4 length. */
    private static byte[] framed(byte[] body) {
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
    }

    private static byte[] int8(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    private static byte[] hostBytes(String host) {
        return Arrays.copyOf(host.getBytes(StandardCharsets.UTF_8), HOST_LENGTH);
    }

    private static String text(byte[] bytes, int offset, int length) {
        String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
        int end = text.indexOf(0);
        return end < 0 ? text : text.substring(0, end);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Closing is all that is wanted.
        }
    }

    /**
     * Runs one command line: event, error, drop or quit.
     *
     * @return false for quit
     */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        switch (words[0]) {
            case "event":
                String[] args = words[1].split("\\s+");
                sendEvent(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        args.length > 4 && Boolean.parseBoolean(args[4]), args.length > 5 ? Integer.parseInt(args[5]) : 1,
                        args.length > 6 ? Integer.parseInt(args[6]) : 0);
                return true;
            case "error":
                sendError(words.length > 1 ? words[1] : "");
                return true;
            case "drop":
                dropClients();
                return true;
            case "quit":
                return false;
            default:
                System.out.println("commands: event CODE HOST PORT ROLE [GNS_CLOSED [PRIMARY_STATUS [DN_STATE]]]"
                        + " | error TEXT | drop | quit");
                return true;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/GnsServer.java PORT CLUSTER_TYPE HOST:PORT:STATUS...");
            System.exit(2);
        }
        GnsServer server = new GnsServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("GNS stand-in listening on port " + server.getPort());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            try {
                if (!server.command(line)) {
                    server.close();
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("bad command '" + line + "': " + e);
            }
        }
        // Standard input is closed: go on serving until the process is stopped.
        Thread.currentThread().join();
    }
}
