package com.evvano.keepalive;

/**
 * Auto-generated resource registry.
 */
public final class R {
    private R() {}
}
