/*
 * Reads the stored session JSON, then clears the vault and purges the data store, all inside one
 * generation snapshot.
 */
package com.dalrilio.pulse

import android.content.Context
import org.json.JSONObject

suspend fun readAndPurgeStoredSession(vault: TokenVault, context: Context): JSONObject? =
    vault.generation.snapshot {
        // The read value is captured before clearing, so it is still returned after the stores are
        // wiped.
        vault.read().also {
            vault.clear()
            PulseDataStore(context).purge()
        }
    }.first
