package com.mivorio.dev137436.app238949;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class DownloadHttp {

    public interface DownloadCallback {
        /**
         * Size of the buffer the body is read into; onProgress is called after each read.
         */
        int getBufferSize();

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);

        /**
         * Called before the first chunk with the Content-Length, or -1 when it is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHttp() {
    }

    /**
     * Opens and connects a GET request.
     *
     * @param headers unused; FileDownloader passes null
     * @throws IOException on connection failure or an HTTP error status
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        final int code = connection.getResponseCode();
        if (code >= 400) {
            final String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the response's MIME type (without parameters) is one of unacceptableTypes,
     * compared case-insensitively. A response without Content-Type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        final String contentType = connection.getContentType();
        if (contentType != null) {
            final int semicolon = contentType.indexOf(';');
            final String mimeType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
            for (String type : unacceptableTypes) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. When callback.onProgress returns true, the download stops
     * and this returns normally with the partial file deleted; the caller knows it cancelled. On
     * an IOException the partial file is deleted as well. The connection is disconnected.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        boolean complete = false;
        try {
            callback.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[callback.getBufferSize()];
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (callback.onProgress(progressBytes)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
