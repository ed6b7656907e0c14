package com.E.L.I.lab.dev3939.andapps079;

final class Radio250260_StatusCallback implements MetadataLoadTask.LoaderListener {

    Radio250260_StatusCallback(Radio250260 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String description, int errCode) {
        // Only a page that is no status page and a server that does not answer keep the
        // description, storing it in lastBadHtml. Every other code is ignored.
        switch (errCode) {
            default:
                return;

            case MetadataLoadTask.ERROR_NO_ANSWER:
            case MetadataLoadTask.ERROR_NOT_A_STATUS_PAGE:
                activity.lastBadHtml = description;
                break;
        }
        // Without a status there is nothing to show: the wait ends with a toast.
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
        new Radio250260_FailureCallback(activity).run();
    }

    final Radio250260 activity;
    final AudioItem item;
}
