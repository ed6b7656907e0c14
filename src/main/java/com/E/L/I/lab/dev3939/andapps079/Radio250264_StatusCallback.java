package com.E.L.I.lab.dev3939.andapps079;

/**
 * Bound to one item. Loaded results go back to the activity for that item.
 */
final class Radio250264_StatusCallback implements MetadataLoadTask.LoaderListener
{
    final Radio250264 radio;
    final AudioItem item;

    Radio250264_StatusCallback(Radio250264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        this.radio.onTrackInfoLoaded(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String data, int error)
    {
        // Only a server that does not answer and a page that is no status page keep the data
        switch (error)
        {
        default:
            break;
        // ERROR_NO_ANSWER falls through to ERROR_NOT_A_STATUS_PAGE, so both store the data.
        case MetadataLoadTask.ERROR_NO_ANSWER:
            
        case MetadataLoadTask.ERROR_NOT_A_STATUS_PAGE:
            
            this.radio.lastBadHtml = data;
            break;
        }
        // Without a status there is nothing to show: the wait ends with a toast.
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        new Radio250264_FailureCallback(this.radio).run();
    }
}
