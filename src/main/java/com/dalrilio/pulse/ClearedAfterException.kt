package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * error is typed AuthFailure, so the caller narrows its exception with an `is` check first.
 */
internal fun clearedAfterException(
    vault: TokenVault,
    context: Context,
    error: AuthFailure,
): suspend CoroutineScope.() -> Boolean = {
    discardDeniedSession(
        vault,
        PulseDataStore(context),
        error.vaultRevision,
        error.action == "delete_working_data"
    )
}
