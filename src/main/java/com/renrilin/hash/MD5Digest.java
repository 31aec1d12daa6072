/*
 * Accumulates bytes into one JCA MD5 MessageDigest and yields an MD5Value when finished. Every
 * update overload ends in update(byte[], int, int), which cuts out the requested range and feeds
 * the shared digest. Updates must come before digest(), which completes the hash and resets the
 * state so the builder can start again. The static generateChecksum helpers each make a fresh
 * builder for one input and return its digest at once.
 */
package com.renrilin.hash;

import com.renrilin.crypto.CryptoRuntimeException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Simple wrapper for MessageDigest, providing some functionality for building an MD5 incrementally, similar to StringBuilder.
 */
public class MD5Digest {

    private final MessageDigest inner;

    public MD5Digest() {
        try {
            inner = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException("Could not find MD5 in JCA");
        }
    }

    public void reset() {
        inner.reset();
    }

    public final void update(byte b) {
        byte[] inputStringBytes = new byte[1];
        inputStringBytes[0] = b;
        update(inputStringBytes, 1);
    }

    public final void update(byte[] bs, int offset, int len) {
        byte[] subsetBs = bs;
        // A copy is made only when the range is not the whole array; a full-array call hashes bs
        // directly.
        if (offset > 0 || offset + len < bs.length) {
            subsetBs = Arrays.copyOfRange(bs, offset, len + offset);
        }
        inner.update(subsetBs);
    }

    public final void update(byte[] bs, int len) {
        update(bs, 0, len);
    }

    public final void update(byte[] bs) {
        update(bs, 0, bs.length);
    }

    /**
     * Hashes from position up to limit through the backing array, so the buffer must be
     * array-backed and its position is left unmoved.
     */
    public final void update(ByteBuffer buf) {
        update(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
    }

    public final void update(ByteArray ba) {
        update(ba.array());
    }

    /**
     * Uses the platform default charset, so the same string can hash differently on JVMs with
     * other defaults.
     */
    public final void update(String str) {
        update(str, Charset.defaultCharset());
    }

    public final void update(String str, Charset charset) {
        byte[] inputStringBytes = str.getBytes(charset);
        update(inputStringBytes, inputStringBytes.length);
    }

    /**
     * Only the low 8 bits count, so 0x1234 is hashed as the single byte 0x34.
     */
    public final void update(int i) {
        update((byte)(i & 0xFF));
    }

    public void update(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.toString());

        }

        try (final FileInputStream in = new FileInputStream(file)) {
            // The read buffer is the file length clamped to between 512 and 65536 bytes. A
            // 100-byte file uses 512, and a 1 MB file is read in 64 KiB chunks; only the count
            // returned by read is hashed.
            long buf_size = file.length();
            if (buf_size < 512) {
                buf_size = 512;
            } else if (buf_size > 64 * 1024) {
                buf_size = 64 * 1024;
            }
            byte[] buf = new byte[(int)buf_size];
            int size;
            while ((size = in.read(buf)) != -1) {
                update(buf, 0, size);
            }
        }
    }

    /**
     * MessageDigest.digest() finishes and resets the hash, so later updates begin a new checksum.
     */
    public MD5Value digest() {
        return new MD5Value(inner.digest());
    }

    public static MD5Value generateChecksum(final byte[] bytes) {
        MD5Digest builder = new MD5Digest();
        builder.update(bytes);
        return builder.digest();
    }

    public static MD5Value generateChecksum(final ByteBuffer buf) {
        MD5Digest builder = new MD5Digest();
        builder.update(buf);
        return builder.digest();
    }


    public static MD5Value generateChecksum(final String str) {
        MD5Digest builder = new MD5Digest();
        builder.update(str);
        return builder.digest();
    }

    public static MD5Value generateChecksum(final String str, Charset charset) {
        MD5Digest builder = new MD5Digest();
        builder.update(str, charset);
        return builder.digest();
    }

    /**
     * Each char is written as two big-endian bytes, so 'A' adds 0x00 0x41. This differs from
     * hashing the string through a charset.
     */
    public static MD5Value generateChecksum(final char[] ar) {
        ByteBuffer buf = ByteBuffer.allocate(2 * ar.length);
        for (char c : ar) {
            buf.putChar(c);
        }
        MD5Digest builder = new MD5Digest();
        builder.update(buf.array());
        return builder.digest();
    }

    /**
     * Fails with FileNotFoundException before any digest is created.
     */
    public static MD5Value generateChecksum(final File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.toString());
        }

        MD5Digest builder = new MD5Digest();
        builder.update(file);
        return builder.digest();
    }

}
