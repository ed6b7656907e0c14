package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A station's list of tracks with its current index and play modes. The playlist managers build it
 * with a PlaylistExpander from the station's resource arrays and keep it in an app-private JSON
 * file through a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    /** Asset sub-folder of the station's bundled tracks. */
    public String folder;
    /** Class name of the screen that owns the list. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** What the player last did with the list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int index = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return index;
    }

    public void setCurrentIndex(int i) {
        index = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    public boolean isCurrentIndex(int i) {
        return i >= 0 && i == index;
    }

    /** The url of a track, which is also its key in the cache. */
    public String urlAt(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            if (item.matches(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list, though maybe another copy of it. */
    public boolean isSameList(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameList((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a station's track types name a playlist file that must be fetched to be played. */
    public static boolean needsExpansion(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        for (int i = 0; i < types.length && i < context.getResources().getStringArray(filesArray).length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next track as the modes say and returns false at the end of the list. A manual
     * advance always moves on, even when the current track repeats.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC && index >= 0) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next;
            do {
                next = (int) (Math.random() * items.size());
            } while (next == index);
            index = next;
            return true;
        }
        if (index + 1 < items.size()) {
            index++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS || type == AdvanceType.MANUAL) {
            index = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping to the last one. */
    public void previous() {
        if (!items.isEmpty()) {
            index = (index <= 0) ? items.size() - 1 : index - 1;
        }
    }

    /** Builds the list from an expander's tracks and properties. */
    static Playlist from(PlaylistExpander expander) {
        Playlist playlist = new Playlist();
        playlist.id = expander.id != null ? expander.id : expander.path;
        playlist.title = expander.title;
        playlist.folder = expander.folder != null ? expander.folder : expander.path;
        playlist.className = expander.className;
        playlist.shuffleMode = expander.shuffleMode;
        playlist.repeatMode = expander.repeatMode;
        playlist.expandMode = expander.expandMode;
        playlist.items.addAll(expander.tracks);
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. Its timestamp is the file's last
     * modification, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {

        public enum CancelReason { CANCELLED, STOPPED }

        /** Set from the main thread; a read or write in progress stops at its next step. */
        public volatile CancelReason cancelReason;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public void read(Context context, String filename) throws IOException {
            running = true;
            try {
                File file = context.getFileStreamPath(filename);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                timestamp = file.lastModified();
                String text = new String(readAll(new FileInputStream(file)), "UTF-8");
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("Nothing was read.");
            }
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                p.setCurrentIndex(json.optInt("index", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            running = true;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("className", playlist.className);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("index", playlist.index);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", tracks);
                if (isCancelled()) {
                    return;
                }
                FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = System.currentTimeMillis();
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }
    }

    /**
     * Builds a playlist from a station's four parallel arrays. An entry whose type points at a
     * playlist file (.pls or .m3u) is fetched over HTTP and replaced by the streams it lists.
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        /** A screen's key for its list: the list's id and the folder of its bundled tracks. */
        public String path;
        public String folder;
        public String className;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        /** A playlist file could not be fetched. */
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** An expander that a screen fills in for its own list. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /** The tracks of a list whose entries need no fetching. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            android.content.res.Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done;
        }

        /** Blocks while playlist files are fetched: run it on a worker thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        for (String url : readPlaylistFile(files[i])) {
                            tracks.add(new AudioItem(url, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** The list, or null when the expansion was cancelled or a playlist file could not be fetched. */
        public Playlist build() {
            return cancelled || failed ? null : Playlist.from(this);
        }

        /** The stream URLs of a .pls (FileN=url) or .m3u (one URL a line) file. */
        static List<String> readPlaylistFile(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            List<String> urls = new ArrayList<String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) {
                        urls.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)(https?|rtsp)://.*")) {
                        urls.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return urls;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
