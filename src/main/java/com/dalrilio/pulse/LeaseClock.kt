package com.dalrilio.pulse

/**
 * One reading of the device clocks: the boot count (-1 when unknown), elapsedRealtime and the wall
 * clock, in milliseconds.
 */
data class LeaseClock(val boot: Int, val elapsed: Long, val wall: Long)

/**
 * The offline lease as stored with the session: the boot and clocks at the last verification
 * (elapsed, wall), the latest clocks seen since (lastElapsed, lastWall) and the lease length
 * granted by the server (offline_until - server_time).
 */
data class LeaseAnchor(
    val boot: Int,
    val elapsed: Long,
    val wall: Long,
    val lastElapsed: Long,
    val lastWall: Long,
    val duration: Long,
)
