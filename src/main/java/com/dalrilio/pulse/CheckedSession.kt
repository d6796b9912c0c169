package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Verification runs each time the returned block runs, not at creation.
 */
internal fun checkedSession(
    verifyAccess: (Context, TokenVault, AuthApi) -> PulseSession,
    context: Context,
    vault: TokenVault,
    api: AuthApi,
): suspend CoroutineScope.() -> PulseSession = {
    verifyAccess(context, vault, api)
}
