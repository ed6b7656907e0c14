package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Radio250261_FailureCallback implements Runnable {
    final Radio250261 this$0;

    Radio250261_FailureCallback(Radio250261 radio) {
        this.this$0 = radio;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
