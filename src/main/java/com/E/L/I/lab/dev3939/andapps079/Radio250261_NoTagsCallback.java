/*
 * Shows track info for an item when no tags were found: it dismisses dialog 3, ends the pending
 * lookup, takes title and description from the item, blanks artist, album, year and shoutcast, and
 * opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps079;

final class Radio250261_NoTagsCallback implements Runnable {
    final Radio250261 radio;
    final AudioItem item;


    Radio250261_NoTagsCallback(Radio250261 radio, AudioItem item ) {
        this.radio=radio;
        this.item=item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfo = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll is reset so the dialog opens at the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
