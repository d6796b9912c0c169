/*
 * Gets the session usable without network for the given vault by delegating to offlineSession.
 */
package com.dalrilio.pulse

import android.content.Context

suspend fun cachedSession(context: Context, vault: TokenVault): PulseSession? =
    offlineSession(context, vault)
