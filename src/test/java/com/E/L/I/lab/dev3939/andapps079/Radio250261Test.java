/*
 * Fits one station screen into the shared screen and callback tests: it supplies the screen class,
 * its expected title, the manager's readStatus as the status source, and the screen's top-level
 * tag and failure callback classes.
 */
package com.E.L.I.lab.dev3939.andapps079;

/** The Jazz Lounge station screen. */
public class Radio250261Test extends CallbackStationTest<Radio250261> {

    @Override
    Class<Radio250261> screenClass() {
        return Radio250261.class;
    }

    @Override
    String title() {
        return "Jazz Lounge";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250261_PlaylistManager.readStatus(screen);
    }

    @Override
    TrackInfoListener tagCallback(AudioItem item) {
        return new Radio250261_TagCallback(screen, item);
    }

    @Override
    Runnable failureCallback() {
        return new Radio250261_FailureCallback(screen);
    }
}
