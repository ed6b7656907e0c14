package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

final class Radio250262$18 implements Runnable
{
    private final Radio250262 outer;

    Radio250262$18(Radio250262 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, then the user is told track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
