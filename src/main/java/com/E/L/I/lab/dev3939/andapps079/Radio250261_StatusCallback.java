package com.E.L.I.lab.dev3939.andapps079;

/**
 * Passes the loaded stream info for this item on to the radio.
 */
final class Radio250261_StatusCallback implements MetadataLoadTask.LoaderListener {

    Radio250261_StatusCallback(final Radio250261 radio, final AudioItem item) {
        this.radio =radio;
        this.item=item;

    }


    @Override
    public void onLoaded( final StreamInfo streamInfo ) {
        this.radio.showTrackInfo( this.item, streamInfo );
    }

    @Override
    public void onError( final String data, final int error ) {
        // keep the returned content for these error codes
        if( error == MetadataLoadTask.ERROR_NO_ANSWER || error == MetadataLoadTask.ERROR_NOT_A_STATUS_PAGE ) {
            // Only these two codes keep the returned content. Other failures leave lastBadHtml
            // unchanged.
            this.radio.lastBadHtml = data;
        }
        // Without a status there is nothing to show: the wait ends with a toast.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfo = null;
        new Radio250261_FailureCallback( this.radio ).run();
    }

    private Radio250261 radio;
    private AudioItem item;
}
