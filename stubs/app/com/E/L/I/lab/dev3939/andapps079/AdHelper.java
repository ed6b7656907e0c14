package com.E.L.I.lab.dev3939.andapps079;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network, which is not rebuilt here: it shows no ad and leaves the ad
 * container empty.
 */
public class AdHelper {

    /** Would load an ad into the container; the stand-in keeps it empty and hidden. */
    public static void show(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    /** Would resume the ad views after the screen comes back; there are none. */
    public static void resume() {
    }
}
