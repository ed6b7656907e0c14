/*
 * Fits one station screen into the shared screen and callback tests. This screen lists two rows,
 * so the tag callback is given the playlist item at index 1, and menuToasts returning true tells
 * the shared tests that its menu actions answer with a toast.
 */
package com.E.L.I.lab.dev3939.andapps079;

/** The Night Owl station screen. */
public class Radio250264Test extends CallbackStationTest<Radio250264> {

    @Override
    Class<Radio250264> screenClass() {
        return Radio250264.class;
    }

    @Override
    String title() {
        return "Night Owl";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250264_PlaylistManager.readStatus(screen);
    }

    @Override
    int rowCount() {
        return 2;
    }

    @Override
    boolean menuToasts() {
        return true;
    }

    @Override
    TrackInfoListener tagCallback(AudioItem item) {
        return new Radio250264_TagCallback(screen, item);
    }

    @Override
    Runnable failureCallback() {
        return new Radio250264_FailureCallback(screen);
    }
}
