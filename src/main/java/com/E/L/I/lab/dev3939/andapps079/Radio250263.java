/*
 * Gives the shared track-info screen this station's playlist manager and track arrays, and holds
 * the six text fields its track-info dialog shows. Each of the status, tag and no-tags callbacks
 * removes dialog 3, clears the fields, fills the ones it has, pushes them to the views, sets
 * infoAvailable and shows dialog 2. A failed status lookup removes dialog 3 and shows a toast
 * instead. Because the views are filled through the base class's fixed six slots,
 * updateTrackInfoViews places the tag title and the url in two of them and renames their headings
 * to match.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * The Classic Hall station on the shared station screen: its playlist manager, its track arrays,
 * and the members that its track-info callbacks use. Its callbacks keep a track's tag
 * title and its url, so its dialog names those rows after them.
 */
public class Radio250263 extends TrackInfoActivity {

    /** The stream whose status lookup last failed with -1 or -3. */
    volatile String streamStatusMessage;
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoItemUrl;
    /**
     * True after a callback has filled the dialog, until onTrackInfoClosed sets it back to false.
     */
    boolean infoAvailable;

    public Radio250263() {
        // Same constructor contract as the other stations: manager class, path key, then the
        // files, titles, descriptions and types arrays.
        super(Radio250263_PlaylistManager.class, "Radio250263/radio_playlist_891700_57219_250263", R.array.Radio250263_track_files,
                R.array.Radio250263_track_titles, R.array.Radio250263_track_descriptions, R.array.Radio250263_track_types);
    }

    @Override
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(3);
        clearTrackInfo();
        // A status answer fills only the heading title, the stream details and the url; the tag
        // fields stay empty after clearTrackInfo.
        infoItemTitle = titleWithSong(item, info);
        infoComment = streamDetails(info);
        infoItemUrl = item.url;
        updateTrackInfoViews();
        infoAvailable = true;
        updateDisplay();
        showDialog(2);
    }

    /** Forgets the last track's info. */
    void clearTrackInfo() {
        // The chained assignment sets all six fields to the same empty string.
        infoItemTitle = infoTitle = infoArtist = infoAlbum = infoComment = infoItemUrl = "";
    }

    @Override
    void updateTrackInfoViews() {
        // The slots are title, artist, album, year, details, description; here the fourth gets
        // infoTitle and the sixth infoItemUrl, so a tag title "Intro" appears in the year row.
        showTrackInfoFields(infoItemTitle, infoArtist, infoAlbum, infoTitle, infoComment, infoItemUrl);
        // The headings are renamed on every update, so the year and description rows always read
        // as tag title and url for this station.
        setTrackInfoHeading(R.id.year_heading, R.string.tag_title);
        setTrackInfoHeading(R.id.description_heading, R.string.url);
    }

    void updateDisplay() {
        scrollTrackInfoToTop();
    }

    @Override
    void onTrackInfoClosed() {
        infoAvailable = false;
    }

    @Override
    Playlist getManagerPlaylist() {
        // Uses this manager's static accessor pair, which differs in name from the other stations.
        return Radio250263_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio250263_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadStream() {
        return streamStatusMessage;
    }

    @Override
    MetadataLoadTask.LoaderListener newStatusCallback(AudioItem item) {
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

    static final class StatusCallback implements MetadataLoadTask.LoaderListener {
        final Radio250263 radio;
        final AudioItem item;

        StatusCallback(Radio250263 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamInfo streamInfo) {
            this.radio.showTrackInfo(this.item, streamInfo);
        }

        @Override
        public final void onError(String message, int code) {
            // Both cases fall through into an empty default, so no other code needs a break.
            switch(code) {
            // Only these two codes record the message. All other codes are ignored.
            case MetadataLoadTask.ERROR_NO_ANSWER:
            case MetadataLoadTask.ERROR_NOT_A_STATUS_PAGE:
                // Replaces any earlier message; the field is volatile, so getLastBadStream sees
                // the latest write from another thread.
                this.radio.streamStatusMessage = message;
            default:
            }
            // Without a status there is nothing to show: the wait ends with a toast.
            new FailureCallback(this.radio).run();
        }
    }

    static final class TagCallback implements TrackInfoListener {
        final Radio250263 radio;
        final AudioItem item;

        TagCallback(Radio250263 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            // The dialog's heading title is always the playlist title on this path; the tag's own
            // title goes in the separate infoTitle slot.
            this.radio.infoItemTitle = this.item.title;
            if(trackInfo != null) {
                this.radio.infoTitle = trackInfo.title;
                this.radio.infoArtist = trackInfo.artist;
                this.radio.infoAlbum = trackInfo.album;
            } else {
                // With no tags the three tag rows are empty but the dialog still opens with the
                // title and url.
                this.radio.infoTitle = "";
                this.radio.infoArtist = "";
                this.radio.infoAlbum = "";
            }

            this.radio.infoComment = "";
            this.radio.infoItemUrl = this.item.url;
            this.radio.updateTrackInfoViews();
            this.radio.infoAvailable = true;
            this.radio.updateDisplay();
            this.radio.showDialog(2);
        }
    }

    static final class NoTagsCallback implements Runnable {
        final Radio250263 radio;
        final AudioItem item;

        NoTagsCallback(Radio250263 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            // The scroll to the top runs before the fields are filled, unlike the status and tag
            // paths.
            this.radio.updateDisplay();
            this.radio.infoItemTitle = this.item.title;
            this.radio.infoTitle = "";
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoComment = "";
            this.radio.infoItemUrl = this.item.url;
            this.radio.updateTrackInfoViews();
            this.radio.infoAvailable = true;
            this.radio.showDialog(2);
        }
    }

    static final class FailureCallback implements Runnable {
        final Radio250263 radio;

        FailureCallback(Radio250263 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            // No dialog is shown here, so infoAvailable keeps whatever value it had.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
