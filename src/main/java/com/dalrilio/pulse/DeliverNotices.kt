/*
 * Delivers update notices for a session only while the vault's stored tokens still match it. The
 * check and the delivery both run inside vault.generation.snapshot.
 */
package com.dalrilio.pulse

import android.content.Context

internal suspend fun deliverNotices(context: Context, session: PulseSession) {
    val vault = TokenVault(context)
    vault.generation.snapshot {
        val (tokens, revision) = vault.snapshot()
        // Abort when the stored tokens no longer belong to this session
        if (tokens == null || tokens.optLong("user_id", -1) != session.userId ||
            tokens.optString("access_token") != session.accessToken ||
            tokens.optString("scope_revision") != session.scopeRevision
        ) throw AuthFailure("session_changed")
        try {
            UpdateNotices(context).deliver(session)
        } catch (failure: AuthFailure) {
            // Keeps the failure's own vault revision when it has one, otherwise attaches the
            // revision snapshotted before delivery.
            throw AuthFailure(failure.code, failure.action, failure.vaultRevision ?: revision, failure.cause)
        }
    }
}
