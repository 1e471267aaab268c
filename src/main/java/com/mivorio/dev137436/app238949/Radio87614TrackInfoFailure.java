/*
 * When run, closes a Radio87614 screen's loading dialog and shows a long toast that the track info
 * could not be got.
 */
package com.mivorio.dev137436.app238949;

import android.widget.Toast;

final class Radio87614TrackInfoFailure implements Runnable {
   final Radio87614 radio;

   Radio87614TrackInfoFailure(Radio87614 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(Radio87614.DIALOG_ID_LOADING_TRACK_INFO);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
