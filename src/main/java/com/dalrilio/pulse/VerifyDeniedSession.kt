/*
 * Discards the denied session at the failure's vault revision, passing the data store and the
 * failure's action.
 */
package com.dalrilio.pulse

import android.content.Context

suspend fun verifyDeniedSession(vault: TokenVault, context: Context, error: AuthFailure): Boolean =
    discardDeniedSession(vault, PulseDataStore(context), error.vaultRevision, error.action == "delete_working_data")
