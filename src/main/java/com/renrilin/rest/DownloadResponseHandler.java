/*
 * Saves the body of a successful HTTP response to a destination file. The body is copied first
 * into a temporary file and checked against the declared content length, then moved over the
 * destination, so a short download throws instead of replacing the file.
 */
package com.renrilin.rest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class DownloadResponseHandler implements ResponseHandler<HttpResponse> {
    private static final Logger log = LoggerFactory.getLogger(DownloadResponseHandler.class);

    private final String destinationPath;

    public DownloadResponseHandler(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    @Override
    public HttpResponse handleResponse(HttpResponse response) throws IOException {
        if (StringUtils.isBlank(destinationPath)) {
            throw new IOException("No destination path provided");
        }
        int statusCode = response.getStatusLine().getStatusCode();

        // A status outside 200 to 299, such as 404, returns before any file work, leaving the
        // entity unread.
        if (200 > statusCode || statusCode >= 300) {
            return response;
        }

        File outputFile = new File(destinationPath);

        File parent = outputFile.getParentFile();

        if (parent != null) {
            parent.mkdirs();
        }

        File tempFile = File.createTempFile("c42.", ".dl");

        try {
            // Content length is -1 when unknown, so the check below then cannot fail.
            long fileLength = response.getEntity().getContentLength();
            FileUtils.copyInputStreamToFile(response.getEntity().getContent(), tempFile);
            if (tempFile.length() < fileLength) {
                log.error("Incomplete file download, downloaded {} bytes, when content-length was {}",
                           tempFile.length(), fileLength);

                throw new IOException("Incomplete file download");
            }
            Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            response.setEntity(null);

            return response;
        } finally {
            // Removes the temp file after a failure; after a successful move it is already gone.
            tempFile.delete();
        }
    }

}
