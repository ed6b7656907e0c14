/*
 * Dismisses dialog 3 on the radio and shows a long toast saying the track info could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

final class Radio250261_FailureCallback implements Runnable {
    final Radio250261 radio;

    Radio250261_FailureCallback(Radio250261 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
