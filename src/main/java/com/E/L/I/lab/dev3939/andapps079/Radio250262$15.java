package com.E.L.I.lab.dev3939.andapps079;

final class Radio250262$15 implements MetadataLoadTask.LoaderListener
{
    private final Radio250262 outer;
    private final AudioItem item;

    Radio250262$15(Radio250262 radio250262, AudioItem audioItem)
    {
        this.outer = radio250262;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo playlistResult)
    {
        outer.showTrackInfo(item, playlistResult);
    }

    @Override
    public final void onError(String message, int statusCode)
    {
        // Only status codes -3 and -1 keep the message in lastBadHtml. Other failures are ignored.
        if (statusCode == -3 || statusCode == -1)
        {
            outer.lastBadHtml = message;
        }
        // Without a status there is nothing to show: the wait ends with a toast.
        new Radio250262$18(outer).run();
    }
}
