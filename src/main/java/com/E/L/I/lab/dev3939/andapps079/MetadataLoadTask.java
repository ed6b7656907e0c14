/*
 * doInBackground derives the status page from the stream URL, fetches and parses it, and keeps the
 * URL and an error code in fields. onPostExecute then passes the parsed StreamInfo to onLoaded or,
 * when it is null, the URL and that code to onError.
 */
package com.E.L.I.lab.dev3939.andapps079;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's /7.html page: current listeners, status,
 * peak, max, unique listeners, bitrate and song title, separated by commas.
 */
public class MetadataLoadTask extends TrackInfoTask<String, StreamInfo> {

    /** The answer was not a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_NO_ANSWER = -3;

    public interface LoaderListener extends TrackInfoTask.CancelListener {
        void onLoaded(StreamInfo info);

        /** data is the stream's URL. */
        void onError(String data, int code);

        /**
         * Does nothing by default, so a listener needs to handle only loads and errors.
         */
        @Override
        default void onCancel() {
        }
    }

    private final LoaderListener listener;
    private String url;
    private int error;

    public MetadataLoadTask(LoaderListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept from the stream URL; a port of -1, meaning
            // none was given, makes the page URL use the protocol's default port.
            HttpURLConnection connection = HttpHelper.openConnection(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(),
                    "text/html", java.util.Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
            String page = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
            connection.disconnect();
            StreamInfo info = parse(page);
            if (info == null) {
                error = ERROR_NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            // A non-2xx answer also lands here, since openConnection throws IOException for it.
            error = ERROR_NO_ANSWER;
            return null;
        }
    }

    static StreamInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps any commas of the song title in the
        // last field: 3,1,10,100,8,128,Artist, Song gives bitrate 128 and title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-number among the first six, yields null, which
        // doInBackground reports as ERROR_NOT_A_STATUS_PAGE.
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            listener.onError(url, error);
        }
    }
}
