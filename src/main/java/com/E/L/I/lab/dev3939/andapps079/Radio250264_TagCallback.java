/*
 * Takes the result of a track-tag lookup for one AudioItem and copies it into the Radio250264
 * track fields, then removes dialog 3 and shows dialog 2. Title and description always come from
 * the item. A null TrackInfo blanks artist, album and year.
 */
package com.E.L.I.lab.dev3939.andapps079;

final class Radio250264_TagCallback implements TrackInfoListener
{
    final Radio250264 radio;
    final AudioItem item;

    Radio250264_TagCallback(Radio250264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackTitle = this.item.title;
        if (trackInfo != null)
        {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        }
        else
        {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // The Shoutcast field is always cleared and the scroll position reset.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
