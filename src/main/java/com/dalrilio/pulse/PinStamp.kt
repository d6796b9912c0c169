package com.dalrilio.pulse

/** Boot value with elapsed and wall-clock times. */
data class PinStamp(val boot: Int, val elapsed: Long, val wall: Long)
