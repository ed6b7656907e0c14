/*
 * Ends a failed track info wait on the Radio250264 screen. The status callback runs it directly,
 * after it has cleared infoTask and pendingItem.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows a toast.
 */
final class Radio250264_FailureCallback implements Runnable
{
    final Radio250264 radio;

    Radio250264_FailureCallback(Radio250264 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        // removeDialog drops the dialog, so a later showDialog(3) builds it anew.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
