package com.E.L.I.lab.dev3939.andapps079;

import android.app.Dialog;

/**
 * The Rock Arena station: the members that its track-info callbacks $15..$18 use, and the
 * dialogs they show.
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

    /** Replaces the wait dialog by the item's info with its stream's status. */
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

    void updateTrackInfoViews() {
        showTrackInfoFields(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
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
        showingTrackInfo = false;
    }
}
