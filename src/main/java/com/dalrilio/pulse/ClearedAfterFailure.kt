/*
 * Wraps discardDeniedSession in a suspend block to run later, passing the failure's vault revision
 * and whether its action is delete_working_data.
 */
package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal fun clearedAfterFailure(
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
