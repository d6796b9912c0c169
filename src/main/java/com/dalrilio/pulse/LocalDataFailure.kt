package com.dalrilio.pulse

/**
 * The stored working data could not be opened or read. The cause is the original error; the
 * files stay where they are.
 */
class LocalDataFailure(cause: Throwable) : Exception(cause.message, cause)
