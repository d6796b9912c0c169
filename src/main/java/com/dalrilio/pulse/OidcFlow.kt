/*
 * Runs a PKCE OIDC sign-in as a journal persisted in TokenVault, and can tie it to a PIN recovery
 * attempt held by PinVault. begin builds the verifier and challenge, checks the server's "begin"
 * reply and stores a "waiting" journal. The companion capture records the callback code and moves
 * the phase to "code". resume then posts "prepare" and, outside recovery, "activate", and hands
 * the finished record to the vault. In recovery mode no new session is activated: a receipt is
 * attached to the stored record, and PinVault authorizes the attempt before completePinRecovery
 * replaces the PIN.
 */
package com.dalrilio.pulse

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/**
 * now is the wall clock, in milliseconds, behind the journal's created_wall and the expiry check
 * in resume.
 */
class OidcFlow(private val context: Context, private val vault: TokenVault,
               private val request: (String, JSONObject, String?) -> JSONObject, private val now: () -> Long = { System.currentTimeMillis() },
               private val pinVault: PinVault = PinVault(context)) {
    // The third request argument is always null here; every OIDC call goes under the
    // "/v1/auth/oidc/" prefix.
    private fun post(path: String, body: JSONObject) = request("/v1/auth/oidc/$path", body, null)
    // Copies only the transaction id and secret into a fresh object, so callers can add
    // step-specific fields without changing the journal.
    private fun proof(journal: JSONObject) = JSONObject()
        .put("transaction_id", journal.getString("transaction_id"))
        .put("transaction_secret", journal.getString("transaction_secret"))
    // URL-safe, unpadded and unwrapped, so 32 input bytes become a 43-character string; this holds
    // for both the verifier and the SHA-256 challenge.
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Opens an OIDC transaction, optionally bound to PIN recovery for the cached-login user. */
    fun begin(deviceId: String, forceReauth: Boolean = false, recoveryUser: Long? = null): String = vault.generation.verify {
        // Drops any earlier transaction first, so at most one journal exists at a time.
        cancel()
        val current = vault.snapshot(); val parent = current.first
        // If tokens exist but cannot be read, the flow fails rather than starting without the
        // parent session.
        if (vault.hasStoredTokens() && parent == null) {
            throw AuthFailure("credentials_unavailable")
        }
        // With no parent, optLong is never reached and null never equals recoveryUser, so recovery
        // without a cached login fails here.
        if (recoveryUser != null && (parent?.optLong("user_id") != recoveryUser || !pinVault.configured(recoveryUser))) {
            throw AuthFailure("pin_recovery_account_changed")
        }
        val verifier = b64(ByteArray(32).also(SecureRandom()::nextBytes))
        // The challenge is the SHA-256 digest of the verifier's ASCII text, so only the holder of
        // the verifier can finish "prepare".
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        // PIN recovery always forces reauthentication.
        val force = forceReauth || recoveryUser != null
        val body = JSONObject()
            .put("device_id", deviceId).put("code_challenge", challenge).put("force_reauth", force)
        if (recoveryUser != null) {
            body.put("purpose", "pin_reset").put("expected_user_id", recoveryUser)
        }
        if (parent != null) {
            body.put("parent_access", parent.getString("access_token"))
                .put("parent_refresh", parent.getString("refresh_token"))
        }
        val begin = post("begin", body)
        // The reply must name the fixed callback, and OidcRules.authorization must accept the URL
        // against the returned state and nonce, the local challenge and the force flag.
        if (begin.getString("redirect_uri") != OidcRules.CALLBACK || !OidcRules.authorization(
                begin.getString("authorization_url"), begin.getString("state"), begin.getString("nonce"), challenge, force)) throw AuthFailure("invalid_response")
        if (recoveryUser != null) {
            // optInt and optLong return 0 for missing fields, so a server that omits the recovery
            // evidence fails these checks.
            if (begin.optInt("pin_recovery_proof_version") != 1 || begin.optLong("server_started_at") <= 0
                || begin.optString("purpose") != "pin_reset" || begin.optLong("expected_user_id") != recoveryUser) {
                throw AuthFailure("pin_recovery_unavailable")
            }
        }
        val journal = JSONObject().put("local_id", UUID.randomUUID().toString()).put("phase", "waiting")
            .put("transaction_id", begin.getString("transaction_id")).put("transaction_secret", begin.getString("transaction_secret"))
            .put("state", begin.getString("state")).put("verifier", verifier).put("created_wall", now())
        if (recoveryUser != null) {
            journal.put("pin_recovery_user", recoveryUser)
                .put("pin_recovery_attempt", pinVault.beginOidcRecovery(recoveryUser))
                .put("server_started_at", begin.getLong("server_started_at"))
        }
        try {
            // If the journal cannot be stored, the recovery attempt just opened is rolled back, so
            // PinVault never keeps an attempt that no journal refers to.
            vault.beginOidc(journal, current.second)
        } catch (failure: Exception) {
            cancelRecovery(journal)
            throw failure
        }
        // The caller opens this URL; the rest of the flow continues in capture and resume.
        begin.getString("authorization_url")
    }

    /** Clears the local OIDC journal and, when asked, tells the server to cancel the transaction. */
    fun cancel(contactServer: Boolean = true) = vault.generation.verify {
        val journal = vault.oidcJournal() ?: return@verify
        // Local state is cleared before the server call, and server errors are swallowed, so
        // cancelling still works offline.
        val local = journal.getString("local_id"); vault.cancelOidc(local); cancelRecovery(journal)
        if (contactServer) runCatching { post("cancel", proof(journal)) }
    }

    /** Cancels the PIN recovery attempt recorded in the journal if it is still the current one. */
    private fun cancelRecovery(journal: JSONObject) {
        // Non-recovery journals yield 0 here and skip the cancel.
        val user = journal.optLong("pin_recovery_user")
        // Only the attempt recorded in this journal is cancelled, so a newer attempt for the same
        // user survives.
        if (user > 0 && pinVault.recoveryAttempt(user) == journal.optString("pin_recovery_attempt")) {
            pinVault.cancelOidcRecovery(user)
        }
    }

    /** Checks the server's PIN recovery evidence and builds the receipt stored with the session. */
    private fun recoveryProof(journal: JSONObject, response: JSONObject): JSONObject {
        val user = journal.getLong("pin_recovery_user")
        val attempt = journal.getString("pin_recovery_attempt")
        if (pinVault.recoveryAttempt(user) != attempt) throw AuthFailure("pin_recovery_cancelled")
        // The server must echo the recovery purpose, the user and the start time stored at begin,
        // and PinRecoveryRules must accept the reported login and check times.
        if (response.optInt("pin_recovery_proof_version") != 1 || response.optString("purpose") != "pin_reset" ||
                response.optLong("expected_user_id") != user ||
                response.optLong("server_started_at") != journal.getLong("server_started_at") ||
                !PinRecoveryRules.accepts(user, response.optLong("user_id"), journal.getLong("server_started_at"),
                    response.optLong("authentication_time"), response.optLong("authentication_checked_at"))) throw AuthFailure("pin_recovery_fresh_login_required")
        return JSONObject().put("user_id", user).put("attempt_id", attempt)
            .put("transaction_id", journal.getString("transaction_id"))
            .put("server_started_at", journal.getLong("server_started_at"))
            .put("authentication_time", response.getLong("authentication_time"))
            .put("authentication_checked_at", response.getLong("authentication_checked_at"))
    }

    // Returns the receipt only while it still matches the stored user and PinVault's current
    // attempt and PinRecoveryRules still accepts it; otherwise null, so a stale receipt simply
    // stops counting.
    private fun storedRecovery(): JSONObject? {
        val record = vault.read() ?: return null
        val receipt = record.optJSONObject("pin_recovery_receipt") ?: return null
        val user = receipt.optLong("user_id")
        if (record.optLong("user_id") != user || user <= 0 ||
                pinVault.recoveryAttempt(user) != receipt.optString("attempt_id")) return null
        return receipt.takeIf {
            PinRecoveryRules.accepts(user, user, it.optLong("server_started_at"),
                it.optLong("authentication_time"), it.optLong("authentication_checked_at"))
        }
    }

    // Does nothing without a valid receipt, so it is cheap to call after every step.
    private fun authorizeStoredRecovery() {
        val receipt = storedRecovery() ?: return
        pinVault.authorizeOidcRecovery(receipt.getLong("user_id"), receipt.getString("attempt_id"),
            receipt.getString("transaction_id"))
    }

    fun pinRecoveryReady(user: Long): Boolean = vault.generation.verify {
        // Authorizes first, so the check below sees the result of that step.
        authorizeStoredRecovery()
        val record = storedRecovery() ?: return@verify false
        record.optLong("user_id") == user && pinVault.authorizedOidcRecovery(
            user, record.getString("attempt_id"), record.getString("transaction_id"))
    }

    fun completePinRecovery(user: Long, pin: String) = vault.generation.verify {
        val receipt = storedRecovery() ?: throw AuthFailure("pin_recovery_expired")
        if (receipt.getLong("user_id") != user) throw AuthFailure("pin_recovery_account_changed")
        // PinVault gets the attempt and transaction ids from the receipt together with the new
        // PIN.
        pinVault.replaceAfterOidcRecovery(user, receipt.getString("attempt_id"),
            receipt.getString("transaction_id"), pin)
    }

    fun cancelPinRecovery(user: Long) = vault.generation.verify {
        // PinVault is cleared for this user at once; the journal is cleared only if it belongs to
        // this user, and the server is not contacted.
        pinVault.cancelOidcRecovery(user)
        val journal = vault.oidcJournal()
        if (journal?.optLong("pin_recovery_user") == user) cancel(contactServer = false)
    }

    fun resume() = vault.generation.verify {
        val journal = vault.oidcJournal()
        if (journal == null) {
            // A journal that exists but cannot be read is reported, not silently replaced.
            if (vault.hasOidcJournal()) {
                throw AuthFailure("credentials_unavailable")
            }
            authorizeStoredRecovery(); return@verify
        }
        val local = journal.getString("local_id")
        var phase = journal.getString("phase")
        // Window of 180_000 ms: a journal created at 1,000,000 is cancelled at 1,180,001, and also
        // if the clock reads earlier than creation; "prepared" journals are exempt, so activation
        // can be retried later.
        if (phase != "prepared" && (now() < journal.getLong("created_wall") || now() - journal.getLong("created_wall") > 180_000)) {
            cancel()
            return@verify
        }
        // The callback has not arrived yet; nothing to do.
        if (phase == "waiting") return@verify
        try {
            if (phase == "code") {
                val prepared = post("prepare", proof(journal).put("state", journal.getString("state"))
                    .put("code", journal.getString("code")).put("code_verifier", journal.getString("verifier")))
                // require failures throw IllegalArgumentException, which the generic catch turns
                // into oidc_attempt_failed.
                require(prepared.getString("transaction_id") == journal.getString("transaction_id"))
                if (journal.has("pin_recovery_user")) {
                    val receipt = recoveryProof(journal, prepared)
                    val record = vault.read() ?: throw AuthFailure("credentials_unavailable")
                    if (record.optLong("user_id") != journal.getLong("pin_recovery_user")) throw AuthFailure("pin_recovery_account_changed")
                    record.put("pin_recovery_receipt", receipt)
                    // Recovery ends here: the existing record gains the receipt and the journal is
                    // closed without activating a new session.
                    vault.finishOidc(local, record)
                    authorizeStoredRecovery(); return@verify
                }
                // The code is removed once spent, and phase is set locally so the activation block
                // below runs in the same call.
                journal.put("pending", prepared).put("phase", "prepared").remove("code"); vault.updateOidc(journal); phase = "prepared"
            }
            if (phase == "prepared") {
                vault.updateOidc(journal)
                val pending = journal.getJSONObject("pending")
                if (journal.has("pin_recovery_user")) recoveryProof(journal, pending)
                val response = post("activate", proof(journal)
                        .put("activation_token", pending.getString("activation_token"))
                        .put("generation", pending.getInt("generation")))
                // Activation must echo the prepared session, user and scope revision, or the
                // attempt fails.
                require(response.getString("status") == "active" &&
                        response.getString("session_id") == pending.getString("session_id"))
                require(response.getLong("user_id") == pending.getLong("user_id") &&
                        response.getString("scope_revision") == pending.getString("scope_revision"))
                if (journal.has("pin_recovery_user")) pending.put("pin_recovery_receipt", recoveryProof(journal, response))
                response.keys().forEach { key -> pending.put(key, response.get(key)) }
                // Transaction-only fields are stripped before the merged object becomes the stored
                // session record.
                listOf("activation_token", "transaction_id", "generation", "status").forEach(pending::remove)
                // The session is anchored before the vault stores it and closes the journal.
                anchorVerified(context, pending, BuildConfig.API_BASE_URL); vault.finishOidc(local, pending)
                authorizeStoredRecovery()
            }
        } catch (failure: AuthFailure) {
            // For these codes the journal is kept so a later resume can retry; any other failure
            // discards it and its recovery attempt.
            if (failure.code !in setOf("connection_unavailable", "identity_unavailable", "certificate_invalid", "invalid_response", "credentials_unavailable")) {
                runCatching { vault.cancelOidc(local) }
                runCatching { cancelRecovery(journal) }
            }
            // Connection, identity, certificate and credential codes pass through unchanged;
            // invalid_response and all others become oidc_attempt_failed.
            throw AuthFailure(if (failure.code in setOf("connection_unavailable", "identity_unavailable", "certificate_invalid", "credentials_unavailable")) failure.code else "oidc_attempt_failed")
        } catch (e: Exception) {
            throw AuthFailure("oidc_attempt_failed")
        }
    }
    companion object {
        /**
         * Acts only on a "waiting" journal; if OidcRules.callback rejects the URL or state, the
         * journal is cancelled. Errors are swallowed, and observers are notified either way.
         */
        fun capture(context: Context, url: String) {
            val vault = TokenVault(context)
            // Records the authorization code from the callback; resume() completes the exchange.
            runCatching { vault.generation.snapshot {
                val journal = vault.oidcJournal() ?: return@snapshot
                if (journal.getString("phase") != "waiting") return@snapshot
                val code = OidcRules.callback(url, journal.getString("state"))
                if (code == null) {
                    vault.cancelOidc(journal.getString("local_id"))
                } else {
                    vault.updateOidc(journal.put("code", code).put("phase", "code"))
                }
            } }
            // Notifies observers that the auth session may have changed.
            authSessionUpdates.value = authSessionUpdates.value + 1
        }
    }
}
