package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * error must be an AuthFailure; any other exception fails the cast.
 */
internal fun clearedAfterException(
    vault: TokenVault,
    context: Context,
    error: Exception,
): suspend CoroutineScope.() -> Boolean = {
    discardDeniedSession(
        vault,
        PulseDataStore(context),
        (error as AuthFailure).vaultRevision,
        error.action == "delete_working_data"
    )
}
