/*
 * Keeps an encrypted JSON token record and an encrypted in-progress OIDC journal in a private
 * SharedPreferences file, sealing each value with an AES-GCM key from the Android Keystore under a
 * namespace-derived alias. Every write runs inside generation.change, and save and finishOidc
 * first read the current record inside generation.snapshot to decide whether identity changed and
 * whether the existing local_grant_id is kept. The OIDC flow is beginOidc, then any updateOidc
 * calls, then finishOidc or cancelOidc, and each later step checks through matchingOidc that the
 * journal still belongs to the current record.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class TokenVault(
    context: Context,
    internal val generation: SessionGeneration = authSessionGeneration,
    namespace: String = "auth_session",
) {
    /**
     * Only the default namespace clears update notices, and any failure there is swallowed by
     * runCatching; other namespaces get a no-op.
     */
    private val clearNotices: () -> Unit =
        if (namespace == "auth_session") {
            { runCatching { UpdateNotices(context.applicationContext).clear() } }
        } else {
            {}
        }
    private val prefs =
        context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    /**
     * Non-default namespaces embed their name in the alias, so each namespace gets its own
     * keystore key.
     */
    private val alias =
        if (namespace == "auth_session") {
            "micro_labs_pulse_auth_aes"
        } else {
            "micro_labs_${namespace}_auth_aes"
        }

    /**
     * Reloads the keystore on each call and returns the stored key, creating it on first use;
     * randomized encryption is required, so the IV is always chosen by the cipher during init.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encrypt(value: JSONObject) =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key())
            // Stored form is base64(iv) + ":" + base64(ciphertext with tag), both unwrapped; the
            // IV is read back from the cipher after init.
            Base64.encodeToString(iv, Base64.NO_WRAP) +
                ":" +
                Base64.encodeToString(
                    doFinal(value.toString().toByteArray(Charsets.UTF_8)),
                    Base64.NO_WRAP,
                )
        }

    /**
     * Returns null both when the entry is absent and on any failure (no ":" so parts[1] is out of
     * range, bad base64, tag mismatch, invalid JSON), so callers must use prefs.contains to tell
     * unreadable data from none.
     */
    private fun decrypt(name: String): JSONObject? {
        val stored = prefs.getString(name, null) ?: return null
        return try {
            val parts = stored.split(":", limit = 2)
            val value =
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(
                        Cipher.DECRYPT_MODE,
                        key(),
                        GCMParameterSpec(
                            128,
                            Base64.decode(parts[0], Base64.NO_WRAP),
                        ),
                    )
                    String(
                        doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                        Charsets.UTF_8,
                    )
                }
            JSONObject(value)
        } catch (e: Exception) {
            null
        }
    }

    // Restores the previous stored values if the commit fails.
    private fun oidcCommit(editor: SharedPreferences.Editor) {
        // Captures both values before committing so a failed commit can write them back; the
        // rollback's own result is ignored and credentials_unavailable is thrown either way.
        val stableTokens = prefs.getString("encrypted_tokens", null)
        val stableJournal = prefs.getString("encrypted_oidc", null)
        if (!editor.commit()) {
            prefs.edit()
                .putString("encrypted_tokens", stableTokens)
                .putString("encrypted_oidc", stableJournal)
                .commit()
            throw AuthFailure("credentials_unavailable")
        }
    }

    fun save(
        value: JSONObject,
        expectedRevision: Long? = null,
        continuation: Boolean = false,
    ) {
        generation.snapshot {
            val old = readUnlocked()
            // True on the first save or when any of the five fields differs by string form; e.g. a
            // rotated access_token alone makes this true while sameLineage stays true.
            val identityChanged =
                old == null ||
                    listOf("user_id", "access_token", "refresh_token", "scope_revision", "api_origin")
                        .any { name -> old.opt(name)?.toString() != value.opt(name)?.toString() }
            // Requires an existing record with the same user_id, scope_revision and api_origin.
            val sameLineage =
                old != null &&
                    listOf("user_id", "scope_revision", "api_origin")
                        .all { name -> old.opt(name)?.toString() == value.opt(name)?.toString() }
            generation.change(
                expectedRevision,
                identityChanged,
                identityChanged && (!continuation || !sameLineage),
            ) {
                // The grant id survives only within the same lineage when this is a continuation
                // or nothing identity-related changed; e.g. a rotated refresh_token saved without
                // continuation gets a fresh UUID.
                val grantId =
                    if (sameLineage && (continuation || !identityChanged)) {
                        old!!.optString("local_grant_id").takeIf(String::isNotEmpty)
                            ?: UUID.randomUUID().toString()
                    } else {
                        UUID.randomUUID().toString()
                    }
                value.put("local_grant_id", grantId)
                val change =
                    prefs.edit().putString("encrypted_tokens", encrypt(value))
                // A non-continuation identity change drops the pending journal in the same commit,
                // so a later matchingOidc fails with oidc_attempt_changed.
                if (identityChanged && !continuation) change.remove("encrypted_oidc")
                // Unlike the OIDC paths, a failed commit here throws IllegalStateException without
                // restoring anything.
                check(change.commit())
                // The shared update counter moves only for the shared authSessionGeneration
                // instance.
                if (identityChanged && generation === authSessionGeneration) {
                    authSessionUpdates.value += 1
                }
            }
        }
    }

    fun read() = snapshot().first

    fun snapshot() =
        generation.snapshot { readUnlocked() }

    /**
     * Checks presence only, so it is true even when the record can no longer be decrypted.
     */
    fun hasStoredTokens(): Boolean =
        prefs.contains("encrypted_tokens")

    private fun readUnlocked(): JSONObject? =
        decrypt("encrypted_tokens")

    fun hasOidcJournal(): Boolean =
        prefs.contains("encrypted_oidc")

    fun oidcJournal(): JSONObject? =
        generation.snapshot { decrypt("encrypted_oidc") }.first

    fun beginOidc(journal: JSONObject, expectedRevision: Long) {
        generation.change(expectedRevision, false, false) {
            val current = readUnlocked()
            // Refuses to start when tokens exist but cannot be decrypted, rather than treating the
            // session as empty.
            if (hasStoredTokens() && current == null) {
                throw AuthFailure("credentials_unavailable")
            }
            val parent =
                current?.optString("local_grant_id")?.takeIf(String::isNotEmpty)
                    ?: UUID.randomUUID().toString()
            // With no current record the parent is the empty string, which matches matchingOidc's
            // orEmpty() on a null record.
            journal.put("parent_grant_id", if (current == null) "" else parent)
            val change = prefs.edit().putString("encrypted_oidc", encrypt(journal))
            // Writes the record back with the parent id in the same commit, so a record lacking
            // local_grant_id gains the id the journal points to.
            if (current != null) {
                change.putString(
                    "encrypted_tokens",
                    encrypt(current.put("local_grant_id", parent)),
                )
            }
            oidcCommit(change)
        }
    }

    /**
     * Throws oidc_attempt_changed when the journal is gone, its local_id differs, or its
     * parent_grant_id no longer equals the current grant id; getString throws JSONException if a
     * key is missing.
     */
    private fun matchingOidc(localId: String): JSONObject {
        val journal =
            decrypt("encrypted_oidc")
                ?: throw AuthFailure("oidc_attempt_changed")
        val current = readUnlocked()
        if (
            journal.getString("local_id") != localId ||
                journal.getString("parent_grant_id") !=
                current?.optString("local_grant_id").orEmpty()
        ) {
            throw AuthFailure("oidc_attempt_changed")
        }
        return journal
    }

    /**
     * The new journal must carry the same local_id, and its parent_grant_id is not checked before
     * it replaces the stored one.
     */
    fun updateOidc(journal: JSONObject) {
        generation.change(null, false, false) {
            val localId = journal.getString("local_id")
            matchingOidc(localId)
            oidcCommit(
                prefs
                    .edit()
                    .putString("encrypted_oidc", encrypt(journal)),
            )
        }
    }

    fun cancelOidc(id: String) {
        generation.change(null, false, false) {
            matchingOidc(id)
            oidcCommit(prefs.edit().remove("encrypted_oidc"))
        }
    }

    fun finishOidc(id: String, value: JSONObject) {
        generation.snapshot {
            val journal = matchingOidc(id)
            val current = readUnlocked()
            // getLong throws JSONException when user_id is missing or not numeric, so both records
            // need a numeric user_id.
            if (
                current != null &&
                    current.getLong("user_id") != value.getLong("user_id")
            ) {
                throw AuthFailure("oidc_account_changed")
            }
            val sameLineage =
                current != null &&
                    listOf("user_id", "scope_revision", "api_origin").all { name ->
                        current.opt(name)?.toString() == value.opt(name)?.toString()
                    }
            // The grant id is kept within the same lineage, otherwise replaced; the journal's
            // transaction_id is copied in and the journal is removed in the same commit.
            generation.change(null, true, !sameLineage) {
                val grant =
                    if (sameLineage) {
                        current!!.getString("local_grant_id")
                    } else UUID.randomUUID().toString()
                value.put("local_grant_id", grant)
                    .put("oidc_transaction_id", journal.getString("transaction_id"))
                oidcCommit(
                    prefs.edit()
                        .putString("encrypted_tokens", encrypt(value))
                        .remove("encrypted_oidc"),
                )
                if (generation === authSessionGeneration) {
                    authSessionUpdates.value += 1
                }
            }
        }
    }

    /**
     * Returns false only for an AuthFailure with code session_changed; other AuthFailures and a
     * failed commit's IllegalStateException propagate.
     */
    fun clear(expectedRevision: Long? = null): Boolean =
        try {
            generation.change(expectedRevision) {
                check(
                    prefs.edit().remove("encrypted_tokens").remove("encrypted_oidc").commit(),
                )
                clearNotices()
                if (generation === authSessionGeneration) {
                    authSessionUpdates.value += 1
                }
            }
            true
        } catch (error: AuthFailure) {
            if (error.code == "session_changed") false else throw error
        }
}
