package com.mivorio.dev137436.app238949;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog, so a screen can hold whichever one
 * runs and cancel it. The result is what the subclass hands its listener on the main thread; a
 * cancelled task calls no listener.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, Object> {
}
