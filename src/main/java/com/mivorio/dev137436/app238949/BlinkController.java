/*
 * Repeats the given tick on the main thread every 500 ms: startBlinking posts a loop that runs the
 * tick and then reposts itself, and stopBlinking removes that loop.
 */
package com.mivorio.dev137436.app238949;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second while blinking.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void startBlinking() {
        // Clearing any pending loop first keeps a repeated start from running two loops at double
        // the rate.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stopBlinking() {
        handler.removeCallbacks(loop);
    }
}
