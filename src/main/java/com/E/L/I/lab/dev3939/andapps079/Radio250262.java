package com.E.L.I.lab.dev3939.andapps079;

/**
 * The Rock Arena station on the shared station screen: its playlist manager, its track arrays,
 * and the members that its track-info callbacks $15..$18 use.
 */
public class Radio250262 extends TrackInfoActivity {

    /** The stream whose status lookup last failed with -1 or -3. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Radio250262() {
        super(Radio250262_PlaylistManager.class, "Radio250262/radio_playlist_891700_57219_250262", R.array.Radio250262_track_files,
                R.array.Radio250262_track_titles, R.array.Radio250262_track_descriptions, R.array.Radio250262_track_types);
    }

    @Override
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(3);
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
        return Radio250262_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio250262_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String getLastBadStream() {
        return lastBadHtml;
    }

    @Override
    MetadataLoadTask.LoaderListener newStatusCallback(AudioItem item) {
        return new Radio250262$15(this, item);
    }

    @Override
    TrackInfoListener newTagCallback(AudioItem item) {
        return new Radio250262$16(this, item);
    }

    @Override
    Runnable newNoTagsCallback(AudioItem item) {
        return new Radio250262$17(this, item);
    }
}
