/*
 * Delegates the session check to the passed-in function and returns the PulseSession it produces.
 */
package com.dalrilio.pulse

import android.content.Context

suspend fun checkedSession(
    verifyAccess: (Context, TokenVault, AuthApi) -> PulseSession,
    context: Context,
    vault: TokenVault,
    api: AuthApi
): PulseSession = verifyAccess(context, vault, api)
