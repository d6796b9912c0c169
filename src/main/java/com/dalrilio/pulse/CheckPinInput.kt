/*
 * Routes a submitted PIN to recovery completion, first-time setup or vault verification, and
 * reports whether it was accepted.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal suspend fun checkPinInput(
    flow: OidcFlow,
    user: Long,
    submitted: String,
    vault: PinVault,
    recoveryReady: MutableState<Boolean>,
    configured: MutableState<Boolean>
): Boolean {
    // Recovery takes precedence, so setup and verification are skipped entirely.
    if (recoveryReady.value) {
        flow.completePinRecovery(user, submitted)
        return true
    }
    if (!configured.value) {
        vault.setup(user, submitted)
        return true
    }
    return vault.verify(user, submitted)
}
