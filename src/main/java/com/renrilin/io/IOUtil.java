/*
 * Static helpers that close and flush without throwing, read bounded text or bytes from a URL,
 * Reader or InputStream, and spot out-of-disk errors by message. Close and flush log failures
 * instead of propagating them; close also hands the exception back in an Optional. The three
 * readers copy through a 4096-element buffer and throw ContentTooLongException once a caller-given
 * limit is reached. The URL reader also checks its timeouts against maxima held in the nested
 * Properties class, which are read again on every call.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Prefer new methods added to IOUtilService.
 * @see IOUtilService
 */
@Deprecated
public class IOUtil {
    private static final Logger log = LoggerFactory.getLogger(IOUtil.class);

    /**
     * Chunk size for every read loop; limit checks run after each chunk, so up to one chunk past a
     * limit is read before the exception.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Upper bounds checked by readUrlIntoString; they are read on each call, so a changed value
     * applies to the next read.
     */
    @PropertyContainer
    private static class Properties {
        @Property(name = "c42.io.urlread.maxConnectTimeoutInSecond", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("Max time in seconds before timing out while waiting to connect to the URL.")
        private static final TimeProperty MAX_CONNECT_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "c42.io.urlread.maxReadTimeoutInSecond", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("Max time in seconds before timing out while waiting for data from the URL.")
        private static final TimeProperty MAX_READ_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "c42.io.urlread.maxDurationTimeoutInSecond", defaultValue = "1200", requiresRestart = false)
        @PropertyDescription("Max time in seconds before timing out while reading data from the URL.")
        private static final TimeProperty MAX_DURATION_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);
    }

    /**
     * @return - The IOException if there was a problem closing, empty otherwise. A
     * ContentConcurrentModificationIOException (which extends IOException) is logged at info level and returned.
     */
    public static Optional<IOException> close(Closeable c) {
        if (c != null) {
            try {
                // The ContentConcurrentModificationIOException catch must stay ahead of the
                // IOException catch, since Java rejects a subclass catch placed after its
                // superclass.
                c.close();
            } catch (ContentConcurrentModificationIOException e) {
                // This is recoverable error, but we cannot accomodate on the IO layer, so we escalated up to the caller
                log.infoWithDebugStack("Problem closing c={}", e, c);
                return Optional.ofNullable(e);
            } catch (IOException e) {
                // checked exception should not occur during closing of a stream
                DebugException d = new DebugException("Problem closing c=" + c + ", " + e, e);
                log.warn(d.getMessage(), d);
                // Other IOExceptions are also returned after logging, so callers can still react
                // to them; a null argument yields an empty Optional.
                return Optional.ofNullable(e);
            }
        }
        return Optional.empty();
    }

    /**
     * Null is ignored; a failing flush is logged at warn and swallowed, so the caller gets no
     * signal.
     */
    public static void flush(Flushable f) {
        if (f != null) {
            try {
                f.flush();
            } catch (IOException e) {
                // checked exception should not occur during flushing a stream
                DebugException d = new DebugException("Problem flushing f=" + f + ", " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    // ToDo: This method may be absorbed by readReaderIntoString() but it needs to be investigated
    public static String readUrlIntoString(
        final URL url,
        int connectTimeoutMillis,
        int readTimeoutMillis,
        long durationTimeoutMillis,
        final long maxCharactersToRead
    ) throws IOException {
        Preconditions.checkArgument(url != null, "url can not be null");
        {
            // Each timeout must lie between 0 and its maximum in milliseconds: with the default 60
            // seconds, connectTimeoutMillis may be 0 through 60000, and the default duration
            // maximum is 1200000.
            long connectMax = Properties.MAX_CONNECT_TIMEOUT.getValue(TimeUnit.MILLISECONDS);
            Preconditions.checkArgument(connectTimeoutMillis >= 0 && connectTimeoutMillis <= connectMax, "invalid connectTimeout");
            long readMax = Properties.MAX_READ_TIMEOUT.getValue(TimeUnit.MILLISECONDS);
            Preconditions.checkArgument(readTimeoutMillis >= 0 && readTimeoutMillis <= readMax, "invalid readTimeout");
            long durationMax = Properties.MAX_DURATION_TIMEOUT.getValue(TimeUnit.MILLISECONDS);
            Preconditions.checkArgument(
                durationTimeoutMillis >= 0 && durationTimeoutMillis <= durationMax, "invalid durationTimeout"
            );
        }
        // A positive limit is required; there is no unbounded mode.
        Preconditions.checkArgument(maxCharactersToRead > 0, "Must explicitly provide a max content length greater than zero");
        URLConnection connection = url.openConnection();
        // URLConnection treats 0 as an infinite timeout, so passing 0 removes the connect or read
        // limit.
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        try (InputStream in = connection.getInputStream()) {
            StringBuilder output = new StringBuilder();
            try (InputStreamReader input = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Timing starts only after the stream is open, so connecting is bounded by the
                // connect timeout alone.
                Stopwatch sw = Stopwatch.createStarted();

                // read this object
                char[] buffer = new char[BUFFER_SIZE];
                int n = 0;
                long charsRead = 0;
                while (-1 != (n = input.read(buffer))) {
                    // Checked only after a read returns, so a stalled read is bounded by the read
                    // timeout; the chunk that arrives late is discarded.
                    if (sw.elapsed(TimeUnit.MILLISECONDS) > durationTimeoutMillis) {
                        throw new IOException("Encountered timeout while reading from input stream");
                    }

                    charsRead += n;
                    // Uses >=, so reaching the limit exactly also fails: with maxCharactersToRead
                    // 10, a 10-character body throws and at most 9 characters can be returned.
                    if (charsRead >= maxCharactersToRead) {
                        throw new ContentTooLongException(
                            String.format("Exceeded maximum characters to read from URL: %d", maxCharactersToRead)
                        );
                    }

                    output.append(buffer, 0, n);
                }
            }

            return output.toString();
        }
    }

    /**
     * Reads to end of stream but does not close the reader; the caller still owns it.
     */
    public static String readReaderIntoString(Reader reader, final long maxCharactersToRead) throws IOException {
        Preconditions.checkArgument(maxCharactersToRead > 0, "Must explicitly provide a max content length greater than zero");

        StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
        int n = 0;
        char[] buffer = new char[BUFFER_SIZE];
        long charsRead = 0;
        while (-1 != (n = reader.read(buffer))) {
            stringBuilder.append(buffer, 0, n);
            charsRead += n;
            // Same >= rule as the URL reader, checked after appending, so a returned string holds
            // fewer than maxCharactersToRead characters.
            if (charsRead >= maxCharactersToRead) {
                throw new ContentTooLongException(
                    String.format("Exceeded maximum characters to read from Reader: %d", maxCharactersToRead)
                );
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The stream is read to its end and left open for the caller.
     */
    public static byte[] readBytes(final InputStream inputStream, int maximumBytesToRead) throws IOException {
        Preconditions.checkNotNull(inputStream, "given input stream cannot be null");
        Preconditions.checkArgument(
            maximumBytesToRead > 0, "Must explicitly provide a maximum number of bytes to read greater than zero"
        );

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(BUFFER_SIZE)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;
            long bytesCopied = 0;

            while (-1 != (n = inputStream.read(buffer))) {

                outputStream.write(buffer, 0, n);
                bytesCopied += n;

                // Strict > here, unlike the character readers: with a limit of 4096, a 4096-byte
                // stream is returned whole and a 4097-byte one throws on the second read.
                if (bytesCopied > maximumBytesToRead) {
                    throw new ContentTooLongException(
                        String.format(
                            "Exceeded maximum number of bytes to read from input stream: %d", maximumBytesToRead
                        )
                    );
                }

            }
            return outputStream.toByteArray();
        }
    }

    public static boolean isOutOfSpaceException(Throwable e) {
        // Only this throwable's own message is examined, not its causes, and matching is by
        // case-sensitive substring; a null message means false.
        String exceptionmessage = e.getMessage();
        if (exceptionmessage == null) {
            return false;
        }
        // messages reported when the disk or file size limit is exhausted
        if (exceptionmessage.contains("not enough space") || exceptionmessage.contains("No space left on device")
            || exceptionmessage.contains("File too large")) {
            return true;
        } else {
            return false;
        }
    }

}
