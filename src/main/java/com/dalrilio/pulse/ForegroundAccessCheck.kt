package com.dalrilio.pulse

import android.os.SystemClock

/**
 * Paces the session checks that AuthGate runs while the app is in the foreground: after an
 * attempted() check, the next one is due() once [interval] ms of elapsedRealtime have passed.
 */
class ForegroundAccessCheck(
    private val interval: Long = 15 * 60_000L,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var last: Long? = null

    /** Records that a check (or a sign-in) has just been made. */
    @Synchronized
    fun attempted() {
        last = now()
    }

    /** True before the first check and once the interval since the last one has passed. */
    @Synchronized
    fun due(): Boolean {
        val since = last?.let { now() - it } ?: return true
        return since < 0 || since >= interval
    }
}
