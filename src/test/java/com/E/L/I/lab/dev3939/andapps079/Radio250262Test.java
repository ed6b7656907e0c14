/*
 * Fits one station screen into the shared screen and callback tests, taking its tag and failure
 * callbacks from classes nested in the screen class. hasOptionsMenu returning false tells the
 * shared tests that this screen has no options menu.
 */
package com.E.L.I.lab.dev3939.andapps079;

/** The Rock Arena station screen. */
public class Radio250262Test extends CallbackStationTest<Radio250262> {

    @Override
    Class<Radio250262> screenClass() {
        return Radio250262.class;
    }

    @Override
    String title() {
        return "Rock Arena";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250262_PlaylistManager.readStatus(screen);
    }

    @Override
    boolean hasOptionsMenu() {
        return false;
    }

    @Override
    TrackInfoListener tagCallback(AudioItem item) {
        return new Radio250262.TagCallback(screen, item);
    }

    @Override
    Runnable failureCallback() {
        return new Radio250262.FailureCallback(screen);
    }
}
