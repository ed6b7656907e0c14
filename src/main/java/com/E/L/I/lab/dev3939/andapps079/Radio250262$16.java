package com.E.L.I.lab.dev3939.andapps079;

final class Radio250262$16 implements TrackInfoListener
{
    private final Radio250262 outer;
    private final AudioItem item;

    Radio250262$16(Radio250262 radio250262, AudioItem audioItem)
    {
        this.outer = radio250262;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null. The
        // Shoutcast field is always cleared.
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
