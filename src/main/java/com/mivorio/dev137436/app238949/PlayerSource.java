package com.mivorio.dev137436.app238949;

/**
 * Where the player takes its audio from.
 */
public enum PlayerSource {
    STREAM
}
