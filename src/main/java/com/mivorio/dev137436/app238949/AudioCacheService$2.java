package com.mivorio.dev137436.app238949;

final class AudioCacheService$2 implements ResultReporter.ResultCallback {

    final AudioCacheService service;
    final String name;

    AudioCacheService$2( AudioCacheService service, String name ) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void onResult(boolean outcome) {
    }
}
