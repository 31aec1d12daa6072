package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * This class provides some simple methods to help with dealing with compressed data. Most stream based methods make
 * use of a BufferedInputStream with a 16K buffer.
 */
public class CompressUtility {

    static final int BUFFER_SIZE = 16384;
    /**
     * The two gzip header bytes 0x1f and 0x8b are held low byte first, so the casts below yield
     * bytes[0] and bytes[1] in stream order.
     */
    private static final int GZIP_MAGIC = 0x8b1f;

    /**
     * Needs at least two bytes. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isGzip(byte[] bytes) {
        return bytes[0] == (byte) GZIP_MAGIC && bytes[1] == (byte) (GZIP_MAGIC >> 8);
    }

    /**
     * Reads at position and position + 1 by absolute index, so the buffer's position is left
     * unchanged. Fewer than two bytes before the limit throws IndexOutOfBoundsException.
     */
    public static boolean isGzip(ByteBuffer buf) {
        int pos = buf.position();
        return buf.get(pos) == (byte) GZIP_MAGIC && buf.get(pos + 1) == (byte) (GZIP_MAGIC >> 8);
    }

    /**
     * Inspects only the first byte, so the array must not be empty. The FLG byte and its check
     * bits are not examined.
     */
    public static boolean isZlib(byte[] bytes) {
        // CMF and FLG, ZLIB Data Format Specification Version 3.3, RFC 1950
        byte firstByte = bytes[0];
        if (firstByte > (byte) 0x78) {
            return false;
        } else {
            // The low four bits of CMF are the compression method, and 8 means deflate.
            return (firstByte & (byte) 0xf) == 8;
        }
    }

    // copied from isZlib(). It should be replaced with common implementation
    public static boolean isZlib(ByteBuffer buf) {
        // Absolute read, so the buffer's position does not move.
        byte firstByte = buf.get(buf.position());
        if (firstByte > (byte) 0x78) {
            return false;
        } else {
            return (firstByte & (byte) 0xf) == 8;
        }
    }

    /**
     * Decompress the specified byte array (gunzip)
     * 
     * @param bytesToDecompress the data to decompress
     * @return new byte[] containing decompressed data
     * @throws CompressionIOException
     */
    public static byte[] decompressGzip(byte[] bytesToDecompress) throws CompressionIOException {
        return decompressGzip(bytesToDecompress, 0, bytesToDecompress.length);
    }

    /**
     * This method provides the same functionality as #decompressGzip(byte[]) but can operate on a sub-section of data
     * in bytesToDecompress
     * 
     * @param bytesToDecompress the data to decompress
     * @param offset array index that decompression will begin from
     * @param length number of bytes to read from bytesToDecompress
     * @return byte[] with decompressed data
     */
    public static byte[] decompressGzip(byte[] bytesToDecompress, int offset, int length) throws CompressionIOException {
        int len;
        final byte[] buffer = new byte[8192];
        // The initial capacity is a guess of four times the input, e.g. 4000 for 1000 bytes. The
        // stream grows past it as needed.
        try (final ByteArrayOutputStream baOut = new ByteArrayOutputStream(length << 2);
                final BufferedInputStream in = new BufferedInputStream(
                        new GZIPInputStream(new ByteArrayInputStream(bytesToDecompress, offset, length)),
                        BUFFER_SIZE);) {
            // read() returns -1 at the end of the gzip data, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                baOut.write(buffer, 0, len);
            }
            // Closing here and again in try-with-resources does no harm, because a second close
            // has no effect.
            in.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            // A bad header or CRC mismatch arrives as a ZipException and truncated input as an
            // EOFException. Both are IOExceptions, so both are wrapped here.
            throw new CompressionIOException("IOException in uncompress", e);
        }
    }

    /**
     * Compress the specified byte array (using gzip)
     * 
     * @param bytesToCompress the data to compress
     * @return new byte[] containing compressed data
     * @throws CompressionIOException
     */
    public static byte[] compressGzip(byte[] bytesToCompress) throws CompressionIOException {
        return compressGzip(bytesToCompress, 0, bytesToCompress.length);
    }

    /**
     * This method provides the same functionality as #compressGzip(byte[]) but can operate on a sub-section of data in
     * bytesToCompress
     * 
     * @param bytesToCompress the data to compress
     * @param offset array index that compression will begin from
     * @param length number of bytes to read from bytesToCompress
     * @return byte[] with compressed data
     */
    public static byte[] compressGzip(byte[] bytesToCompress, int offset, int length) throws CompressionIOException {
        // The capacity uses the whole array length, not length. It is only a starting size.
        try (final ByteArrayOutputStream baOut = new ByteArrayOutputStream(bytesToCompress.length);
                final GZIPOutputStream out = new GZIPOutputStream(baOut, BUFFER_SIZE);) {
            out.write(bytesToCompress, offset, length);
            // close() finishes the deflate stream and writes the gzip trailer. Reading baOut
            // before this would return truncated data. Closing a ByteArrayOutputStream has no
            // effect, so toByteArray() still works.
            out.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in compress", e);
        }
    }

    /**
     * This method is missing damaged ZLIB stream detection, which otherwise results in unlimited memory allocation that
     * would eventually cause an OutOfMemoryError. If decompress is needed, the decompressed content should be limited.
     * 
     * @param bytesToDecompress ByteBuffer of bytes to decompress
     * @return ByteBuffer containing decompressed data
     * @throws CompressionIOException
     */
    @Deprecated
    public static ByteBuffer decompressZlib(ByteBuffer bytesToDecompress) throws CompressionIOException {
        byte[] result = null;
        int resultLength = 0;
        try {
            Inflater decompresser = new Inflater();
            int lengthToInflate = bytesToDecompress.remaining();
            // array() needs a heap buffer that is not read-only. Otherwise the exception is caught
            // below and wrapped. The input buffer's position is not advanced.
            decompresser.setInput(bytesToDecompress.array(),
                    bytesToDecompress.arrayOffset() + bytesToDecompress.position(), lengthToInflate);
            int rem = 0;
            int offset = 0;
            // Loops while input is left. Empty input never enters the loop and fails at the
            // finished() check. Bytes left over after the end of the zlib stream keep the loop
            // going until inflate() returns 0 and throws.
            while ((rem = decompresser.getRemaining()) > 0) {
                if (result == null) {
                    // The first output array is four times the input and then doubles on each
                    // pass, e.g. 100 input bytes give 400, 800, 1600. Each inflate() fills only
                    // the new tail.
                    result = new byte[rem << 2];
                    offset = 0;
                } else {
                    final byte[] old = result;
                    offset = old.length;
                    result = new byte[offset << 1];
                    System.arraycopy(old, 0, result, 0, offset);
                }
                final int bytesDecompressed = decompresser.inflate(result, offset, result.length - offset);
                if (bytesDecompressed == 0) {
                    throw new CompressionIOException("inflate() returned 0.");
                }
                resultLength += bytesDecompressed;
            }
            // All input is consumed but the stream has not ended, which means truncated data.
            if (!decompresser.finished()) {
                throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
            }
            decompresser.end();
            // The backing array is usually larger than the data. Position is 0 and limit is
            // resultLength.
            return ByteBuffer.wrap(result, 0, resultLength);
        } catch (Exception e) {
            throw new CompressionIOException("inflate() Exception! bytesToDecompress=" + bytesToDecompress + ", e="
                    + e, e);
        }
    }

    /**
     * Compress specified ByteBuffer into another ByteBuffer that is wrapping a newly allocated byte array. The size of
     * this byte array is guaranteed to be large enough to hold the specified data compressed. An exception will be
     * thrown if special cases prevent this calculation from being done correctly.
     * 
     * @param bytesToCompress ByteBuffer of bytes to compress
     * @return ByteBuffer containing compressed data
     * @throws CompressionIOException
     */
    public static ByteBuffer compressZlib(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Compress specified ByteBuffer with best speed option into another ByteBuffer that is wrapping a newly allocated
     * byte array. The size of this byte array is guaranteed to be large enough to hold the specified data compressed.
     * An exception will be thrown if special cases prevent this calculation from being done correctly.
     * 
     * @param bytesToCompress ByteBuffer of bytes to compress
     * @return ByteBuffer containing compressed data
     * @throws CompressionIOException
     */
    public static ByteBuffer compressZlibWithBestSpeed(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.BEST_SPEED);
    }

    /**
     * Compress specified ByteBuffer with best compression option into another ByteBuffer that is wrapping a newly
     * allocated byte array. The size of this byte array is guaranteed to be large enough to hold the specified data
     * compressed. An exception will be thrown if special cases prevent this calculation from being done correctly.
     * 
     * @param bytesToCompress ByteBuffer of bytes to compress
     * @return ByteBuffer containing compressed data
     * @throws CompressionIOException
     */
    public static ByteBuffer compressZlibWithBestCompression(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlib(bytesToCompress, Deflater.BEST_COMPRESSION);
    }

    public static ByteBuffer compressZlib(ByteBuffer bytesToCompress, int level) throws CompressionIOException {
        try {
            int lengthToDeflate = bytesToCompress.remaining();
            // Sized so that one deflate() call can hold the whole result.
            int outputLength = getDeflateOutputLength(lengthToDeflate);
            byte[] output = new byte[outputLength];
            Deflater compresser = new Deflater(level);
            // array() needs a heap buffer that is not read-only. The input buffer's position is
            // not advanced.
            compresser.setInput(bytesToCompress.array(), bytesToCompress.arrayOffset() + bytesToCompress.position(),
                    lengthToDeflate);
            // Calling finish() before deflate() makes the single call emit the whole stream with
            // its trailer. If the output array is too small, finished() stays false and the check
            // below throws.
            compresser.finish();
            int compressedDataLength = compresser.deflate(output);
            if (!compresser.finished()) {
                throw new Exception("Deflate DID NOT FINISH! lengthToDeflate=" + lengthToDeflate
                        + ", compressedDataLength=" + compressedDataLength);
            }
            compresser.end();
            // The limit is the compressed length. The backing array keeps the spare room.
            return ByteBuffer.wrap(output, 0, compressedDataLength);
        } catch (Exception e) {
            throw new CompressionIOException("deflate() Exception! bytesToCompress=" + bytesToCompress + ", e=" + e, e);
        }
    }

    public static byte[] compressZlibToArray(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
    }

    public static byte[] compressZlibWithBestSpeedToArray(ByteBuffer bytesToCompress) throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.BEST_SPEED);
    }

    public static byte[] compressZlibWithBestCompressionToArray(ByteBuffer bytesToCompress)
            throws CompressionIOException {
        return compressZlibToArray(bytesToCompress, Deflater.BEST_COMPRESSION);
    }

    public static byte[] compressZlibToArray(ByteBuffer bytesToCompress, int level) throws CompressionIOException {
        ByteBuffer buffer = compressZlib(bytesToCompress, level);
        // remaining() equals the compressed length because the wrapped buffer starts at position
        // 0.
        byte[] out = new byte[buffer.remaining()];
        // note that this 'get' operation will mutate 'buffer'
        buffer.get(out);
        return out;
    }

    /**
     * Deflated data can be larger than the source data. This method calculates and returns the maximum possible size
     * that a deflate operation will store in the output buffer.
     * 
     * @param lengthToDeflate the length of the data to be deflated
     * @return the size that the output buffer should be - which is larger than the size of the source data
     */
    public static int getDeflateOutputLength(int lengthToDeflate) {
        // The margin is 1/32 of the input but at least 64 bytes, so 1000 gives 1064 and 65536
        // gives 67584. For very large inputs the sum exceeds Integer.MAX_VALUE and wraps negative.
        final int overflow = Math.max(64, lengthToDeflate >> 5);
        return lengthToDeflate + overflow;
    }

    /**
     * This method deserializes an Object from a gzip compressed serialization stream. The object to be deserailized
     * must be findable using the default ClassLoader the ObjectInputStream uses.
     * 
     * @param bytesToUncompress
     * @return the deserialized Object
     * @throws CompressionIOException
     * @throws ClassNotFoundException If the Object class cannot be instantiated
     */
    @Deprecated
    public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException,
            ClassNotFoundException {
        // ClassNotFoundException is not an IOException, so it leaves the method unwrapped.
        try (final ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(
                new GZIPInputStream(new ByteArrayInputStream(bytesToUncompress)), BUFFER_SIZE));) {
            Object obj = serIn.readObject();
            serIn.close();
            return obj;
        } catch (IOException e) {
            throw new CompressionIOException("IOException in uncompressObject", e);
        }
    }

    /**
     * This method serializes the specified Object (it must be serializable) into a gzip serialization stream and
     * compresses it into a byte array.
     * 
     * @param objectToCompress
     * @return byte array with serialized/compressed Object
     * @throws CompressionIOException
     */
    public static byte[] compressObject(Object objectToCompress) throws CompressionIOException {
        try (final ByteArrayOutputStream baOut = new ByteArrayOutputStream();
                final ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(
                        baOut, BUFFER_SIZE)));) {
            // An object that is not serializable throws NotSerializableException. That is an
            // IOException, so it is wrapped below.
            serOut.writeObject(objectToCompress);
            // close() flushes the object stream, the buffer and the gzip trailer into baOut.
            // Calling toByteArray() before it would return incomplete data.
            serOut.close();
            return baOut.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("IOException in compressObject", e);
        }
    }
}
