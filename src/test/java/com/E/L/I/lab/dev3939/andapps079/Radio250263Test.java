package com.E.L.I.lab.dev3939.andapps079;

/** The Classic Hall station screen. */
public class Radio250263Test extends CallbackStationTest<Radio250263> {

    @Override
    Class<Radio250263> screenClass() {
        return Radio250263.class;
    }

    @Override
    String title() {
        return "Classic Hall";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250263_PlaylistManager.readStatus(screen);
    }

    @Override
    boolean hasOptionsMenu() {
        return false;
    }

    @Override
    TrackInfoListener tagCallback(AudioItem item) {
        return new Radio250263.TagCallback(screen, item);
    }

    @Override
    Runnable failureCallback() {
        return new Radio250263.FailureCallback(screen);
    }

    /** Classic Hall's callbacks put a track's tag title in the Year row, which its dialog heads Title. */
    @Override
    String yearRow(TrackInfo tags) {
        return tags.title;
    }
}
