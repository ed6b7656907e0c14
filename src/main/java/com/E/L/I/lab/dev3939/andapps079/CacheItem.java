package com.E.L.I.lab.dev3939.andapps079;

/**
 * What the audio cache knows of one uri: where its file is, whether it is downloaded, and its
 * download or playback state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public CacheState state = CacheState.NONE;

    /** The item of a uri that no cache knows. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
