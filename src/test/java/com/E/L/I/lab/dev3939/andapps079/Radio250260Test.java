/*
 * Fits one station screen into the shared screen and callback tests: it supplies the screen class,
 * its expected title, the manager's getStatus as the status source, and the screen's top-level tag
 * and failure callback classes.
 */
package com.E.L.I.lab.dev3939.andapps079;

/** The Drive Time station screen. */
public class Radio250260Test extends CallbackStationTest<Radio250260> {

    @Override
    Class<Radio250260> screenClass() {
        return Radio250260.class;
    }

    @Override
    String title() {
        return "Drive Time";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250260_PlaylistManager.getStatus(screen);
    }

    @Override
    TrackInfoListener tagCallback(AudioItem item) {
        return new Radio250260_TagCallback(screen, item);
    }

    @Override
    Runnable failureCallback() {
        return new Radio250260_FailureCallback(screen);
    }
}
