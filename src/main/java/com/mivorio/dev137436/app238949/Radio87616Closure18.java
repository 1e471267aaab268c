package com.mivorio.dev137436.app238949;

import android.widget.Toast;

final class Radio87616Closure18 implements Runnable
{
    final Radio87616 radio;

    Radio87616Closure18(Radio87616 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
