package com.mivorio.dev137436.app238949;

/**
 * A cancel flag that one thread sets and the worker thread polls.
 */
public class CancelSignal implements CancellableTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
