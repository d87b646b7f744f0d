package com.huawei.opengauss.jdbc.core;

import com.huawei.opengauss.jdbc.util.HostSpec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A connected socket that reads and writes whole messages.
 */
public class PGStream {
    private final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;

    /**
     * Connects to the host.
     *
     * @param socketFactory the factory that makes the socket
     * @param hostSpec the host to connect to
     * @param timeout the connect timeout in milliseconds, 0 for none
     * @throws IOException if the host can't be reached
     */
    public PGStream(SocketFactory socketFactory, HostSpec hostSpec, int timeout) throws IOException {
        socket = socketFactory.createSocket();
        try {
            socket.connect(new InetSocketAddress(hostSpec.getHost(), hostSpec.getPort()), timeout);
            socket.setTcpNoDelay(true);
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            output = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Reads one byte.
     *
     * @return the byte, 0 to 255
     * @throws IOException EOFException when the peer has closed
     */
    public int receiveChar() throws IOException {
        int c = input.read();
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    /**
     * Reads exactly n bytes.
     *
     * @param n how many bytes
     * @return the bytes
     * @throws IOException EOFException when the peer closes first
     */
    public byte[] receive(int n) throws IOException {
        byte[] bytes = new byte[n];
        input.readFully(bytes);
        return bytes;
    }

    public void send(byte[] bytes) throws IOException {
        output.write(bytes);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
