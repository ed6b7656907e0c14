package com.E.L.I.lab.dev3939.andapps079;

final class Radio250262$17 implements Runnable
{
    private final Radio250262 outer;
    private final AudioItem item;

    Radio250262$17(Radio250262 radio250262, AudioItem audioItem)
    {
        this.outer = radio250262;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This matches the success path but with blank track details. Here updateDisplay runs
        // before the fields are set, not after.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.updateDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
