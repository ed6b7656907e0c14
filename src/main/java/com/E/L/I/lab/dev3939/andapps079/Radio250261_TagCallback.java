/*
 * Receives tag data for an item, dismisses dialog 3, clears the pending lookup, fills the radio's
 * track-info fields from the tags and the item, and opens dialog 2 at the top.
 */
package com.E.L.I.lab.dev3939.andapps079;

final class Radio250261_TagCallback implements TrackInfoListener {

    Radio250261_TagCallback(Radio250261 radio, AudioItem item ) {
        this.radio=radio;
        this.item=item;

    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if ( trackInfo != null ) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast info never comes from tags, so it is always blank here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfo = null;
        this.radio.showDialog(2);
    }

    private Radio250261 radio;
    private AudioItem item;
}
