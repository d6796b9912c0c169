package com.dalrilio.pulse

/** Checks that a PIN recovery authentication belongs to the expected user and is recent enough. */
object PinRecoveryRules {
    /** Maximum age, in seconds, of a PIN recovery request. */
    const val MAX_AUTH_AGE_SECONDS: Long = 180

    /**
     * authenticated may run up to 5 seconds past checked; with started 100, checked 280 passes and
     * 281 fails.
     */
    fun accepts(
        expectedUser: Long,
        user: Long,
        started: Long,
        authenticated: Long,
        checked: Long,
    ): Boolean =
        expectedUser > 0L && user == expectedUser && started > 0L &&
            authenticated >= started && authenticated <= checked + 5 && checked >= started &&
            checked - started <= MAX_AUTH_AGE_SECONDS
}
