/*
 * Decides whether an alert sound may start by remembering the last accepted sound's key, priority
 * and end time. A lower-priority sound waits until 1200 ms after a higher one ends, and an
 * accepted sound sets the new end time.
 */
package com.evvano.keepalive.core

class AlertSoundGate {
    private var key: String? = null
    private var priority: Int = 0
    private var until: Long = 0

    /**
     * Example: a current priority of 3 with until=5000 and a next priority of 1 at now=5500 gives
     * 5000+1200-5500 = 700 ms. An equal or higher priority gets 0.
     */
    fun delayFor(nextPriority: Int, now: Long): Long =
        if (priority > nextPriority) (until + 1200 - now).coerceAtLeast(0) else 0

    fun acquire(nextKey: String, nextPriority: Int, now: Long): Boolean {
        // A repeated knock/diaodan sound is dropped while the previous one is still playing
        if ((nextKey == "order_knock" || nextKey == "diaodan") && key == nextKey && now < until) return false
        if (delayFor(nextPriority, now) > 0) return false
        key = nextKey
        priority = nextPriority
        // Example: "water" accepted at now=1000 sets until to 1290.
        until = now + when (nextKey) {
            "im_msg" -> 1000
            "kefu_msg" -> 900
            "water" -> 290
            "diaodan" -> 2540
            "order_knock" -> 1200
            else -> 2500
        }
        return true
    }
}
