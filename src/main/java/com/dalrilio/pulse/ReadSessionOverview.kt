/*
 * Reads the stored overview for a session only after confirming the vault tokens still match it.
 * An auth failure from the read gains the vault revision taken first.
 */
package com.dalrilio.pulse

import android.content.Context

internal suspend fun readSessionOverview(context: Context, session: PulseSession, store: PulseDataStore): LoadedOverview? {
    val vault = TokenVault(context)
    val (tokens, revision) = vault.snapshot()
    // Abort when the stored tokens no longer belong to this session
    if (tokens == null || tokens.optLong("user_id", -1) != session.userId ||
        tokens.optString("access_token") != session.accessToken ||
        tokens.optString("scope_revision") != session.scopeRevision
    ) throw AuthFailure("session_changed")
    return try {
        store.read(session)
    } catch (failure: AuthFailure) {
        // The failure's own revision takes precedence over the snapshot's.
        throw AuthFailure(failure.code, failure.action, failure.vaultRevision ?: revision, failure.cause)
    }
}
