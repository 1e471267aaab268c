package com.mivorio.dev137436.app238949;

final class AudioSourceLoader implements Runnable {

    final AudioService service;
    final String source;

    AudioSourceLoader( AudioService service, String source ) {
        this.service = service;
        this.source = source;
    }

    @Override
    public final void run() {
        service.load( source );
    }
}
