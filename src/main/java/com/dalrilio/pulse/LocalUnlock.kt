package com.dalrilio.pulse

import android.os.SystemClock

/**
 * The in-memory local unlock of the PIN gate. It holds one unlocked user at a time and locks again
 * after [idleLimit] ms without an interaction (the same 300 s that PinVault uses for its lockout and
 * recovery windows), on lock() and when the process ends. Times come from elapsedRealtime, so
 * changing the wall clock neither extends nor ends it.
 */
class LocalUnlock(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val idleLimit: Long = 300_000,
) {
    private var user: Long? = null
    private var lastInteraction = 0L

    /** Drops the unlock, so the gate asks for the PIN again. */
    @Synchronized
    fun lock() {
        user = null
    }

    /** Called on every user interaction; it restarts the idle time of an unlocked user. */
    @Synchronized
    fun interaction() {
        if (user != null) lastInteraction = now()
    }

    /** True while [userId] is unlocked and the idle limit has not passed; an expired unlock locks. */
    @Synchronized
    fun isUnlocked(userId: Long): Boolean {
        if (user != userId) return false
        val idle = now() - lastInteraction
        if (idle < 0 || idle >= idleLimit) {
            user = null
            return false
        }
        return true
    }

    /** Records a successful PIN or biometric check for [userId]. */
    @Synchronized
    fun unlock(userId: Long) {
        user = userId
        lastInteraction = now()
    }
}

/** The app's one local unlock; MainActivity reports interactions to it. */
val localUnlock = LocalUnlock()
