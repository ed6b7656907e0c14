/*
 * Reads the tags of one bundled track in doInBackground, with the retriever pointed at a slice of
 * a packed asset file, and passes the result, which may be null, to the listener in onPostExecute.
 * The descriptor is closed whether readTags returns or throws.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track bundled as an uncompressed asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... fds) {
        try {
            return readTags(new TagSource() {
                @Override
                public void open(MediaMetadataRetriever retriever) {
                    // Only the first descriptor is used. The start offset and length mark where
                    // the track sits inside the packed asset file, so the retriever reads just
                    // those bytes.
                    retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
                }
            });
        } finally {
            try {
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
