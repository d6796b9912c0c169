/*
 * Guards two counters with a storage lock: revision, bumped by vault changes, and grantRevision,
 * bumped when a grant changes. Snapshots pair a read with a counter so isCurrent or change can
 * detect a later write. A separate lock serializes whole verify blocks.
 */
package com.dalrilio.pulse

class SessionGeneration {
    private val verificationLock = Any()
    private val storageLock = Any()
    private var revision = 0L
    private var grantRevision = 0L
    fun <T> verify(block: () -> T): T = synchronized(verificationLock) { block() }
    fun <T> snapshot(read: () -> T): Pair<T, Long> = synchronized(storageLock) { read() to revision }
    fun <T> snapshotGrant(read: () -> T): Pair<T, Long> = synchronized(storageLock) { read() to grantRevision }
    fun isCurrent(expected: Long): Boolean = synchronized(storageLock) { revision == expected }
    /**
     * Throws session_changed for a stale expected revision; counters advance before write runs,
     * all under the storage lock.
     */
    fun <T> change(expected: Long? = null, advance: Boolean = true, grantChanged: Boolean = advance, write: () -> T): T =
        synchronized(storageLock) {
            if (expected != null && revision != expected) throw AuthFailure("session_changed")
            if (advance) revision += 1
            if (grantChanged) grantRevision += 1
            write()
        }
}

val authSessionGeneration = SessionGeneration()
