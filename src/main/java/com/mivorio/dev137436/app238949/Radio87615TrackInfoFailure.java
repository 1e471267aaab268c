/*
 * When run, closes a Radio87615 screen's loading dialog and shows a long toast that the track info
 * could not be got.
 */
package com.mivorio.dev137436.app238949;

import android.widget.Toast;

final class Radio87615TrackInfoFailure implements Runnable {
   final Radio87615 radio;

   Radio87615TrackInfoFailure(Radio87615 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(Radio87615.DIALOG_GET_TRACK_INFO);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
