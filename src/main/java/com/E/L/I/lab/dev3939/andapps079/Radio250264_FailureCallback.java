package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows a toast. 1 is Toast.LENGTH_LONG.
 */
final class Radio250264_FailureCallback implements Runnable
{
    final Radio250264 radio;

    Radio250264_FailureCallback(Radio250264 paramRadio250264)
    {
        this.radio = paramRadio250264;
    }
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
