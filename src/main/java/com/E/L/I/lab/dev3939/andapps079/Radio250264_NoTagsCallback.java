/*
 * Handles an item without tags on the Radio250264 screen: it ends the lookup and opens dialog 2
 * with fields filled only from the item.
 */
package com.E.L.I.lab.dev3939.andapps079;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * text are cleared.
 */
final class Radio250264_NoTagsCallback implements Runnable
{
    final Radio250264 radio;
    final AudioItem item;

    Radio250264_NoTagsCallback(Radio250264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // Clearing infoTask and pendingItem marks the lookup finished, as the status and tag
        // callbacks also do.
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // The scroll offset is reset so the dialog opens at the top.
        this.radio.trackInfoScrollY = 0;
        // This is set before showDialog(2), so the flag is already true when the dialog is built.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
