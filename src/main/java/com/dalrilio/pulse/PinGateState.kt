package com.dalrilio.pulse

// Returns whether PIN recovery is ready and the current cooldown; failed lookups fall back to defaults.
internal suspend fun pinGateState(vault: PinVault, user: Long, flow: OidcFlow): Pair<Boolean, Long> {
    // Both checks must pass; the flow is queried only when the vault holds a recovery attempt.
    val recoveryReady = runCatching { vault.recoveryAttempt(user) != null && flow.pinRecoveryReady(user) }
        .getOrDefault(false)
    val cooldown = runCatching { vault.cooldown(user) }.getOrDefault(300000L)
    return recoveryReady to cooldown
}
