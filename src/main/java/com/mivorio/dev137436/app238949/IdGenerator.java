package com.mivorio.dev137436.app238949;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from every other one given out in this process, so PendingIntents
 * built from them are never merged.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
