/*
 * Declares the cache operations the screens call, one uri at a time; every method takes the uri as
 * its key, and StatusListener is the callback shape for a uri's new CacheState.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.PendingIntent;

/**
 * The audio cache as the screens use it through AudioCacheService's binder.
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheState newStatus);
    }

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progressPercent);

    boolean startDownload(String fromUri);

    /**
     * Unlike startDownload, this one takes overwrite and autoplay flags and a PendingIntent for
     * autoplay.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isLoaded(String fromUri);

    boolean isInCache(String fromUri);

    String getFileName(String fromUri);
}
