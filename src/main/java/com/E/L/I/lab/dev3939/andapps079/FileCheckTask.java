/*
 * Deletes the path given as the first execute argument in the background and hands the outcome to
 * the callback on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports whether it is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface FileCheckCallback {
        void onResult(boolean deleted);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already gone counts as deleted, so deleting the same path twice reports
        // true both times.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
