package com.E.L.I.lab.dev3939.andapps079;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be obtained.
 */
final class Radio250263$18 implements Runnable {
   final Radio250263 radio;

   Radio250263$18(Radio250263 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
