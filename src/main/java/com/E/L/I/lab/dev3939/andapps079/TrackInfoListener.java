package com.E.L.I.lab.dev3939.andapps079;

/** Gets the tags that AssetInfoTask or StreamInfoTask read; null when none could be read. */
public interface TrackInfoListener extends TrackInfoTask.CancelListener {

    void onTrackInfo(TrackInfo trackInfo);

    @Override
    default void onCancel() {
    }
}
