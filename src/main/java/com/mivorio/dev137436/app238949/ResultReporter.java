package com.mivorio.dev137436.app238949;

/**
 * Holds the callback type through which a background job reports its outcome.
 */
public final class ResultReporter {

    public interface ResultCallback {
        void onResult(boolean outcome);
    }

    private ResultReporter() {
    }
}
