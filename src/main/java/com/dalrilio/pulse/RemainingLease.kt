/*
 * Wraps leaseRemaining in a suspend block that yields the remaining lease as a Long.
 */
package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal fun remainingLease(context: Context, vault: TokenVault): suspend CoroutineScope.() -> Long = {
    leaseRemaining(context, vault)
}
