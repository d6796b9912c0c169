package com.dalrilio.pulse

/**
 * Preparing a delta update failed. The base stays installed; the cause is the original error.
 */
class IncrementalFailure(cause: Throwable) : Exception(cause.message, cause)
