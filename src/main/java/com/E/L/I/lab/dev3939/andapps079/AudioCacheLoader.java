/*
 * Handles one request at a time: it loads the named cache file from the app's private files
 * directory into an AudioCacheMap and registers the map with AudioCacheService under that file
 * name. It then reports the outcome as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. The request's merge-and-delete flag comes back unchanged in the reply,
 * so the receiver decides what to do with the loaded map.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService.putCacheMap and tells the
 * service with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_PREFIX = "com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps079.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.E.L.I.lab.dev3939.andapps079.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when readFrom throws, so an unreadable or malformed file is reported rather
        // than silently skipped.
        String result = "ERROR";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast goes out, so a receiver reacting to
                // LOADED can already fetch it.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag answers with false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
