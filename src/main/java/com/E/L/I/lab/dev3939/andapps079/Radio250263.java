package com.E.L.I.lab.dev3939.andapps079;

import android.app.Dialog;

/**
 * The Classic Hall station: the members that its track-info callbacks $15..$18 use, and the
 * dialogs they show. Its callbacks keep a track's tag title and its url, so its dialog names
 * those rows after them.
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

    /** Replaces the wait dialog by the item's info with its stream's status. */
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

    void updateTrackInfoViews() {
        showTrackInfoFields(infoItemTitle, infoArtist, infoAlbum, infoTitle, infoComment, infoItemUrl);
        setTrackInfoHeading(R.id.year_heading, R.string.tag_title);
        setTrackInfoHeading(R.id.description_heading, R.string.url);
    }

    void updateDisplay() {
        scrollTrackInfoToTop();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        }
    }

    @Override
    void onTrackInfoClosed() {
        infoAvailable = false;
    }
}
