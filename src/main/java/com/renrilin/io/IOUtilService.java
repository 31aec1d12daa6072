/*
 * Instance form of IOUtil's static helpers: each method passes its arguments through unchanged and
 * returns IOUtil's result, so limits, timeouts and exceptions are exactly those of IOUtil.
 */
package com.renrilin.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Optional;

public class IOUtilService {

    /**
     * Returns the close failure rather than throwing it; an empty Optional means a null argument
     * or a clean close.
     */
    public Optional<IOException> close(final Closeable closeable) {
        return IOUtil.close(closeable);
    }

    public void flush(final Flushable flushable) {
        IOUtil.flush(flushable);
    }

    public String readUrlIntoString(
        final URL url,
        final int connectTimeoutMillis,
        final int readTimeoutMillis,
        final long durationTimeoutMillis,
        final long maxCharactersToRead
    ) throws IOException {
        return IOUtil.readUrlIntoString(
            url, connectTimeoutMillis, readTimeoutMillis, durationTimeoutMillis, maxCharactersToRead
        );
    }

    public String readReaderIntoString(final Reader reader, final long maxCharactersToRead) throws IOException {
        return IOUtil.readReaderIntoString(reader, maxCharactersToRead);
    }

    public byte[] readBytes(final InputStream inputStream, final int maximumBytesToRead) throws IOException {
        return IOUtil.readBytes(inputStream, maximumBytesToRead);
    }

    /**
     * Decides only from the given throwable's own message text.
     */
    public boolean isOutOfSpaceException(final Throwable cause) {
        return IOUtil.isOutOfSpaceException(cause);
    }

}
