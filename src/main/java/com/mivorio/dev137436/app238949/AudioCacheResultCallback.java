/*
 * Holds a service and a name for a ResultReporter result, but onResult does nothing with the
 * outcome.
 */
package com.mivorio.dev137436.app238949;

final class AudioCacheResultCallback implements ResultReporter.ResultCallback {

    final AudioCacheService service;
    final String name;

    AudioCacheResultCallback( AudioCacheService service, String name ) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void onResult(boolean outcome) {
    }
}
