/*
 * Ends a failed track-info lookup by closing the progress dialog and showing the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev137436.app238949;

import android.widget.Toast;

final class Radio87616TrackInfoFailure implements Runnable
{
    final Radio87616 radio;

    Radio87616TrackInfoFailure(Radio87616 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio87616.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
