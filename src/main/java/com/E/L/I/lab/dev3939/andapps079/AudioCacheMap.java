/*
 * Holds the cache state of each audio uri (file path, downloaded flag, state, progress) in a
 * concurrent map. writeTo and readFrom carry it to and from a JSON file keyed by uri, with path,
 * downloaded and state for each entry. Setters create an entry on first use, while getters fall
 * back to CacheItem.empty(), so reads never add entries. A state change is reported to
 * statusListener when one is set.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.os.Environment;
import android.webkit.URLUtil;

import com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by uri. The loader, saver and updater services read and
 * write it as JSON.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * Shared instance: its public fields and setters are reachable by every holder, so anything
     * written to it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public CacheController.StatusListener statusListener;

    /**
     * Keys must not be null, because ConcurrentHashMap rejects null keys; getItem and isLoaded
     * guard against this, but itemFor does not.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an empty item the first time a uri is written, so any setter makes
     * isLoaded true for that uri.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Takes the other map's items, which replace this map's items of the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Only references are copied, so after a merge both maps hold the same CacheItem objects,
        // and a change through one shows in the other.
        items.putAll(other.items);
    }

    public boolean isLoaded(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // An unknown or null uri yields CacheItem.empty() rather than null, so callers can read
        // fields directly.
        return item == null ? CacheItem.empty() : item;
    }

    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheState state) {
        CacheItem item = itemFor(uri);
        // The listener fires only on a real change; setting the same state twice gives one
        // callback.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChange(uri, state);
            }
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setPath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /** Downloaded to a known path. */
    public boolean isInCache(String uri) {
        CacheItem item = getItem(uri);
        // A downloaded flag alone is not enough; an empty or missing path counts as not cached.
        return item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    /** The app's own folder on external storage, which needs no permission. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.E.L.I.lab.dev3939.andapps079/files/audio_cache").getPath();
    }

    /** A new file in the cache dir, named after the uri's file name and made unique by its hash. */
    public String createFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        // The hex hash keeps two uris that both end in song.mp3 apart unless their hashes collide;
        // a negative hash prints as eight hex digits with no minus sign.
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    void writeTo(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Progress is not written, so a reloaded map keeps only path, downloaded flag and
                // state for each uri.
                json.put(e.getKey(), new JSONObject().put("path", item.filePath)
                        .put("downloaded", item.downloaded).put("state", item.state.name()));
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(Playlist.readAll(new FileInputStream(file)), "UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject o = json.getJSONObject(uri);
                CacheItem item = map.itemFor(uri);
                item.filePath = o.getString("path");
                item.downloaded = o.getBoolean("downloaded");
                item.state = CacheState.valueOf(o.getString("state"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // One unknown state name, or a missing or mistyped field, fails the whole file as an
            // IOException; no partial map is returned.
            throw new IOException(e);
        }
        return map;
    }
}
