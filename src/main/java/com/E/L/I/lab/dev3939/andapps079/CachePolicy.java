package com.E.L.I.lab.dev3939.andapps079;

import android.os.Environment;

/** When the audio cache may download and delete files. */
public class CachePolicy {

    /** The cache lives on external storage, so it works only while that is mounted. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded tracks stay in the cache while it can be written. */
    public static boolean isCacheEnabled() {
        return canDownload();
    }

    /** Queued tracks wait for the user; nothing downloads on its own. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
