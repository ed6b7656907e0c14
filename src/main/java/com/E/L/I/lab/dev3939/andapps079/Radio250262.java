/*
 * Gives the shared track-info screen this station's playlist manager and track arrays, and holds
 * the six text fields its track-info dialog shows. A track's info arrives through one of three
 * callbacks that the base class asks for: a stream status answer, a tag read, or a no-tags
 * fallback. Each of these removes dialog 3, clears the fields with clearTrackInfo, fills the ones
 * it has, pushes them into the views, sets showingTrackInfo and shows dialog 2. A failed status
 * lookup instead removes dialog 3 and shows a toast. The callbacks are static nested classes that
 * hold the activity explicitly and write its package-private fields directly.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * The Rock Arena station on the shared station screen: its playlist manager, its track arrays,
 * and the members that its track-info callbacks use.
 */
public class Radio250262 extends TrackInfoActivity {

    /** The stream whose status lookup last failed with -1 or -3. */
    volatile String lastBadHtml;
    /**
     * Dialog text, set by the callbacks and passed to the views by updateTrackInfoViews in this
     * declared order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set after a callback has filled the dialog; onTrackInfoClosed sets it back to false.
     */
    boolean showingTrackInfo;

    public Radio250262() {
        // Passes the manager class, the list's path key and four parallel resource arrays in the
        // order files, titles, descriptions, types.
        super(Radio250262_PlaylistManager.class, "Radio250262/radio_playlist_891700_57219_250262", R.array.Radio250262_track_files,
                R.array.Radio250262_track_titles, R.array.Radio250262_track_descriptions, R.array.Radio250262_track_types);
    }

    @Override
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after the views
        // hold the new text and have been scrolled to the top.
        removeDialog(3);
        // Clearing first makes the fields this path never sets (artist, album, year) show empty
        // rather than the previous track's tags.
        clearTrackInfo();
        trackInfoTitle = titleWithSong(item, info);
        trackInfoShoutcast = streamDetails(info);
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        updateDisplay();
        showDialog(2);
    }

    /** Forgets the last track's info. */
    void clearTrackInfo() {
        // The chained assignment gives all six fields the same empty string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    @Override
    void updateTrackInfoViews() {
        showTrackInfoFields(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void updateDisplay() {
        scrollTrackInfoToTop();
    }

    @Override
    void onTrackInfoClosed() {
        showingTrackInfo = false;
    }

    @Override
    Playlist getManagerPlaylist() {
        // Goes through the manager class's static accessor, not through an instance.
        return Radio250262_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio250262_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String getLastBadStream() {
        // Null until StatusCallback.onError first records a message; the field is volatile, so a
        // write from another thread is seen here.
        return lastBadHtml;
    }

    @Override
    MetadataLoadTask.LoaderListener newStatusCallback(AudioItem item) {
        // Each request gets a new callback bound to this activity and to the track it asked about,
        // so the answer is shown with that track's title and description.
        return new StatusCallback(this, item);
    }

    @Override
    TrackInfoListener newTagCallback(AudioItem item) {
        return new TagCallback(this, item);
    }

    @Override
    Runnable newNoTagsCallback(AudioItem item) {
        return new NoTagsCallback(this, item);
    }

    static final class StatusCallback implements MetadataLoadTask.LoaderListener
    {
        private final Radio250262 outer;
        private final AudioItem item;

        StatusCallback(Radio250262 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamInfo streamInfo)
        {
            outer.showTrackInfo(item, streamInfo);
        }

        /**
         * Whatever the code, every error ends in FailureCallback; the code decides only whether
         * the message is kept.
         */
        @Override
        public final void onError(String message, int statusCode)
        {
            // Only these two codes keep the message in lastBadHtml. Other failures are ignored.
            if (statusCode == MetadataLoadTask.ERROR_NO_ANSWER || statusCode == MetadataLoadTask.ERROR_NOT_A_STATUS_PAGE)
            {
                // Replaces any earlier message, so only the latest one is kept.
                outer.lastBadHtml = message;
            }
            // Without a status there is nothing to show: the wait ends with a toast.
            new FailureCallback(outer).run();
        }
    }

    static final class TagCallback implements TrackInfoListener
    {
        private final Radio250262 outer;
        private final AudioItem item;

        TagCallback(Radio250262 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // The tag path titles the dialog with the track's playlist title and leaves the
            // stream-details row empty.
            outer.trackInfoTitle = item.title;
            // A null result still opens the dialog, showing only the playlist title and the
            // description.
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.updateDisplay();
            outer.showDialog(2);
        }
    }

    static final class NoTagsCallback implements Runnable
    {
        private final Radio250262 outer;
        private final AudioItem item;

        NoTagsCallback(Radio250262 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // On this path the scroll to the top runs before the fields are filled and pushed to
            // the views.
            outer.updateDisplay();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class FailureCallback implements Runnable
    {
        private final Radio250262 outer;

        FailureCallback(Radio250262 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // No dialog opens here, so showingTrackInfo keeps whatever value it had.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
