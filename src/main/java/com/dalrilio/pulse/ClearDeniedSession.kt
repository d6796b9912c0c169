/*
 * Clears the token vault at the auth failure's vault revision and returns clear's Boolean result.
 */
package com.dalrilio.pulse

suspend fun clearDeniedSession(vault: TokenVault, error: AuthFailure): Boolean =
    vault.clear(error.vaultRevision)
