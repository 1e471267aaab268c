package com.mivorio.dev137436.app238949;

/**
 * Handle by which another thread asks a running job to stop early.
 */
public interface CancellableTask {

    void cancel();

    boolean isCancelled();
}
