/*
 * Converts ints, single chars and fixed-width UTF-8 strings to and from bytes. The little-endian
 * form is always produced by reversing the big-endian bytes that ByteConverter reads and writes.
 * Stream reads go through DataInputStream.readFully, so a stream that ends early raises
 * EOFException instead of returning a partial value.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.util;

import com.huawei.opengauss.jdbc.core.PGStream;
import com.huawei.opengauss.jdbc.util.ByteConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * a util for byte convert
 *
 */
public class ByteConvertUtil {
    /**
     * Returns a new array and leaves the input untouched; for example {1,2,3,4} becomes {4,3,2,1}.
     */
    private static byte[] reverse(byte[] bytes) {
        byte[] res = new byte[bytes.length];

        for (int i = 0; i < res.length; ++i) {
            res[i] = bytes[res.length - 1 - i];
        }

        return res;
    }

    public static byte[] int4(int value, boolean isBigEndian) {
        byte[] bytes = new byte[4];
        ByteConverter.int4(bytes, 0, value);
        // The little-endian result is just the big-endian bytes reversed, so the two forms are
        // always mirror images.
        return isBigEndian ? bytes : reverse(bytes);
    }

    public static byte[] int4(int value) {
        return int4(value, true);
    }

    private static int int4From(InputStream stream) throws IOException {
        return int4From(stream, true);
    }

    public static int int4From(InputStream stream, boolean isBigEndian) throws IOException {
        byte[] bytes = new byte[4];
        // readFully blocks until all four bytes arrive, or throws EOFException if the stream ends
        // first.
        new DataInputStream(stream).readFully(bytes);
        return isBigEndian
                ? ByteConverter.int4(bytes, 0)
                : ByteConverter.int4(reverse(bytes), 0);
    }

    public static char charFrom(InputStream stream) throws IOException {
        // read returns -1 at end of stream, otherwise 0 to 255. That byte is cast straight to a
        // char with no charset decoding.
        int res = stream.read();
        if (res == -1) {
            throw new EOFException();
        }
        return (char) res;
    }

    public static String stringFrom(InputStream stream, int size, boolean shouldRemoveSuffix) throws IOException {
        if (shouldRemoveSuffix) {
            String res = stringFrom(stream, size);
            // The string is cut at the first NUL; for example "ab\0\0" gives "ab", and a string
            // without a NUL is kept whole.
            int end = res.indexOf(0);
            return res.substring(0, end != -1 ? end : res.length());
        } else {
            return stringFrom(stream, size);
        }
    }

    /**
     * remove \0
     *
     * @param text text
     * @return removed string
     */
    public static String removeSuffix(String text) {
        int end = text.indexOf(0);
        return text.substring(0, end != -1 ? end : text.length());
    }

    private static String stringFrom(InputStream stream, int size) throws IOException {
        byte[] byteStr = new byte[size];
        new DataInputStream(stream).readFully(byteStr);
        // Exactly size bytes are decoded as UTF-8. A multibyte character split at the boundary
        // decodes as a replacement character.
        return new String(byteStr, StandardCharsets.UTF_8);
    }

    public static byte[] str(String str, int size) {
        byte[] aBytes = str.getBytes(StandardCharsets.UTF_8);
        // copyOf pads with zeros or truncates to size. For example "abc" with size 5 gives
        // a,b,c,0,0, and with size 2 gives a,b, which can split a multibyte character.
        byte[] res = Arrays.copyOf(aBytes, size);
        if (aBytes.length < size) {
            for (int i = aBytes.length; i < size; ++i) {
                res[i] = 0;
            }
        }
        return res;
    }

    /**
     * Reads a little-endian int from the stream.
     *
     * @param pgStream PGStream
     * @return the int read
     * @throws IOException if the stream fails or ends first
     */
    public static int receiveInt4(PGStream pgStream) throws IOException {
        byte[] bytes = pgStream.receive(4);
        // The wire bytes are reversed and then read big-endian, so a little-endian {1,0,0,0}
        // yields 1.
        bytes = reverse(bytes);
        return ByteConvertUtil.int4From(new ByteArrayInputStream(bytes));
    }
}
