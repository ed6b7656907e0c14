package com.E.L.I.lab.dev3939.andapps079;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of what a track is, run off the main thread. Cancelling it tells its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface CancelListener {
        void onCancel();
    }

    private final CancelListener cancelListener;

    protected TrackInfoTask(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCancelled() {
        cancelListener.onCancel();
    }

    /** Hands a retriever its data source. */
    interface TagSource {
        void open(MediaMetadataRetriever retriever);
    }

    /** The tags of a source, or null when it cannot be read; the retriever is released either way. */
    static TrackInfo readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
