package com.E.L.I.lab.dev3939.andapps079;

/**
 * The Classic Hall station on the shared station screen: its playlist manager, its track arrays,
 * and the members that its track-info callbacks $15..$18 use. Its callbacks keep a track's tag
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
    boolean infoAvailable;

    public Radio250263() {
        super(Radio250263_PlaylistManager.class, "Radio250263/radio_playlist_891700_57219_250263", R.array.Radio250263_track_files,
                R.array.Radio250263_track_titles, R.array.Radio250263_track_descriptions, R.array.Radio250263_track_types);
    }

    @Override
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(3);
        clearTrackInfo();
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
        infoItemTitle = infoTitle = infoArtist = infoAlbum = infoComment = infoItemUrl = "";
    }

    @Override
    void updateTrackInfoViews() {
        showTrackInfoFields(infoItemTitle, infoArtist, infoAlbum, infoTitle, infoComment, infoItemUrl);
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
        return new Radio250263$15(this, item);
    }

    @Override
    TrackInfoListener newTagCallback(AudioItem item) {
        return new Radio250263$16(this, item);
    }

    @Override
    Runnable newNoTagsCallback(AudioItem item) {
        return new Radio250263$17(this, item);
    }
}
