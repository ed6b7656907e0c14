/*
 * Closes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the activity as its context.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

final class Radio250260_FailureCallback implements Runnable {

    Radio250260_FailureCallback(Radio250260 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio250260 activity;
}
