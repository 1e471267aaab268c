package com.mivorio.dev137436.app238949;

final class AudioService$1 implements Runnable {

    final AudioService service;
    final String name;

    AudioService$1( AudioService service, String name ) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        service.load( name );
    }
}
