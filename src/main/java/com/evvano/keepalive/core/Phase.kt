/*
 * Connection lifecycle states; each name() returns the lowercase identifier as written.
 */
package com.evvano.keepalive.core

enum class Phase { idle, connecting, connected, disconnected, stopped }
