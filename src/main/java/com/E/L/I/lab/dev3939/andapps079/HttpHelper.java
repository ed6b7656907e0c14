package com.E.L.I.lab.dev3939.andapps079;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP GETs for the downloader. */
public class HttpHelper {

    public interface ProgressListener {
        /** How many bytes between two onProgress calls. */
        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /** Opens a GET and fails unless the server answers 2xx. */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's content type is one of the given mime types. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String mime : mimeTypes) {
            if (mime.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response into the file and reports progress every step and at the end. A
     * download that is stopped or fails leaves no partial file behind.
     */
    public static long download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        long step = Math.max(1, listener.getProgressStep());
        long bytes = 0;
        long nextReport = step;
        boolean complete = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes >= nextReport) {
                    nextReport = bytes + step;
                    if (listener.onProgress(bytes)) {
                        return bytes;
                    }
                }
            }
            complete = !listener.onProgress(bytes);
            return bytes;
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
