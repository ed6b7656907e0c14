/*
 * Runs the shared station screen tests on one screen class, reading its playlist manager's status
 * through readStatus.
 */
package com.E.L.I.lab.dev3939.andapps079;

/** The Morning Waves station screen. */
public class Radio250259Test extends StationScreenTest<Radio250259> {

    @Override
    Class<Radio250259> screenClass() {
        return Radio250259.class;
    }

    @Override
    String title() {
        return "Morning Waves";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250259_PlaylistManager.readStatus(screen);
    }
}
