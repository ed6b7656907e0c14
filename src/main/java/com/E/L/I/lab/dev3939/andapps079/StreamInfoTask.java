/*
 * Reads the title, artist, album and year tags of a remote URL off the main thread through the
 * shared readTags helper, then hands the result to the listener on the main thread; the result is
 * null when the source cannot be read.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        return readTags(new TagSource() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // Only the first URL given to execute is read, with an empty header map.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
