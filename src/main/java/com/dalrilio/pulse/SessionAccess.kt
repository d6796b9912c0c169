/*
 * Decides whether a stored session can be used, either online or offline. Online verification
 * resumes any pending OIDC flow and checks the stored access token, falling back to a refresh. It
 * then merges the reply and re-anchors an offline lease in the vault's JSON. Offline use instead
 * advances that lease from the device clocks and writes it back. Both session paths run inside the
 * generation's verification lock and pass the revision they read to the save.
 */
package com.dalrilio.pulse

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject

/**
 * Maps a TLS failure to an error code by scanning at most 12 links of its cause chain. Any
 * certificate or peer-verification cause means certificate_invalid. Other handshake failures count
 * as connection_unavailable only if the peer closed abruptly or a socket, EOF or timeout cause
 * appears; otherwise they are certificate_invalid. Any SSLException that is not a handshake
 * failure is connection_unavailable.
 */
fun tlsFailureCode(error: SSLException): String =
    if (generateSequence<Throwable>(error) { it.cause }.take(12).any {
            it is CertificateException || it is SSLPeerUnverifiedException }) {
        "certificate_invalid"
    } else {
        // A handshake cut off by the peer or the socket points to the network, not the certificate
        val abruptClose = generateSequence<Throwable>(error) { it.cause }.take(12).any { failure ->
            val message = failure.message.orEmpty().trim()
            failure is SSLHandshakeException && (message == "Connection closed by peer" ||
                message.endsWith("Connection reset by peer", ignoreCase = true) ||
                message.endsWith("Broken pipe", ignoreCase = true) ||
                message.endsWith("Software caused connection abort", ignoreCase = true))
        }
        if (error is SSLHandshakeException && !abruptClose) {
            val reachability = generateSequence<Throwable>(error) { it.cause }.take(12).any {
                it is EOFException || it is SocketException || it is SocketTimeoutException }
            if (reachability) "connection_unavailable" else "certificate_invalid"
        } else {
            "connection_unavailable"
        }
    }

// Age of the lease, or null when the clocks look tampered with or the lease has run out
private fun offlineLeaseAge(anchor: LeaseAnchor, now: LeaseClock): Long? =
    try {
        // Rejects a negative boot count, clocks that ran backwards relative to the last recorded
        // check, and a duration outside 1..1_209_600_000 ms, the same range anchorVerified
        // enforces.
        if (anchor.boot < 0 || now.boot < anchor.boot || now.elapsed < 0 || anchor.lastElapsed < 0 ||
            anchor.lastElapsed < anchor.elapsed || anchor.lastWall < anchor.wall || now.wall < anchor.lastWall ||
            (now.boot == anchor.boot && now.elapsed < anchor.lastElapsed) ||
            anchor.duration <= 0 || anchor.duration > 1_209_600_000L
        ) {
            null
        } else {
            // base is the age already recorded at the last check, taken as the larger of the
            // elapsed and wall-clock spans; e.g. elapsed 1000 to 5000 and wall 100000 to 104000
            // give base 4000.
            val base = maxOf(
                Math.subtractExact(anchor.lastElapsed, anchor.elapsed),
                Math.subtractExact(anchor.lastWall, anchor.wall))
            // After a reboot the elapsed clock restarts, so the age seen so far is carried over
            val age = if (now.boot == anchor.boot) {
                // Same boot: the larger of both clocks' spans counts, so setting the wall clock
                // back does not make the lease younger; e.g. elapsed 1000 to 7000 and wall 100000
                // to 107000 give age 7000.
                maxOf(
                    Math.subtractExact(now.elapsed, anchor.elapsed),
                    Math.subtractExact(now.wall, anchor.wall))
            } else {
                // New boot: elapsed restarted, so now.elapsed alone is time since boot; with base
                // 4000, a wall gap of 6000 and now.elapsed 2000 the age is 4000 + 6000 = 10000,
                // which a duration of 10000 rejects below.
                Math.addExact(base, maxOf(
                    Math.subtractExact(now.wall, anchor.lastWall),
                    now.elapsed))
            }
            // The age must not have shrunk below base and must be strictly under the duration, so
            // an age equal to the duration is already expired.
            age.takeIf { base >= 0 && it >= base && it < anchor.duration }
        }
    } catch (_: ArithmeticException) {
        // Overflow from extreme stored values is treated like a tampered lease.
        null
    }

/**
 * Rebases the anchor onto the current boot so that now.elapsed minus the new elapsed equals the
 * age; e.g. age 9000 at elapsed 2000 stores elapsed -7000, which the checks accept. wall stays
 * fixed, so wall-clock age keeps counting from the first anchor. Returns null when the lease is no
 * longer valid.
 */
fun advanceOfflineLease(anchor: LeaseAnchor, now: LeaseClock): LeaseAnchor? =
    offlineLeaseAge(anchor, now)?.let {
        anchor.copy(boot = now.boot, elapsed = now.elapsed - it, lastElapsed = now.elapsed, lastWall = now.wall)
    }

fun offlineLeaseValid(anchor: LeaseAnchor, now: LeaseClock): Boolean =
    offlineLeaseAge(anchor, now) != null

/**
 * Milliseconds left, or 0 for an expired or implausible lease.
 */
fun offlineLeaseRemaining(anchor: LeaseAnchor, now: LeaseClock): Long =
    offlineLeaseAge(anchor, now)?.let { anchor.duration - it } ?: 0L

/**
 * A boot count missing from Settings.Global becomes -1, which offlineLeaseAge rejects whether it
 * appears in the anchor or in the current clock.
 */
private fun LeaseClock(context: Context) = LeaseClock(
    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1),
    SystemClock.elapsedRealtime(), System.currentTimeMillis())

/**
 * Parses the first 19 characters as a strict UTC timestamp to the second, dropping any fraction
 * and offset; malformed input throws rather than yielding a fallback.
 */
private fun authenticatedMillis(value: String): Long {
    require(value.endsWith("+00:00") || value.endsWith(""))
    return requireNotNull(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }.parse(value.take(19))).time
}

/**
 * Missing or mistyped fields throw JSONException from the getters.
 */
private fun PulseSession(value: JSONObject, offline: Boolean) = PulseSession(
    value.getLong("user_id"), value.getString("username"),
    value.getString("scope_revision"), value.getString("access_token"), offline)

/**
 * The lease fields are written into value before the vault saves it, so the stored JSON carries a
 * fresh lease; the returned online session is built from that same object.
 */
fun saveVerified(
    context: Context, vault: TokenVault, value: JSONObject, expectedRevision: Long? = null,
    origin: String = BuildConfig.API_BASE_URL, continuation: Boolean = false
): PulseSession {
    anchorVerified(context, value, origin)
    vault.save(value, expectedRevision, continuation)
    return PulseSession(value, offline = false)
}

/**
 * The lease length is the server's offline_until minus its server_time, so device clock skew
 * cannot lengthen it. The start and last-seen fields both get the current local clocks, which
 * makes the initial base zero. value is mutated in place.
 */
fun anchorVerified(context: Context, value: JSONObject, origin: String) {
    val clock = LeaseClock(context)
    val offlineUntil = authenticatedMillis(value.getString("offline_until"))
    val duration = offlineUntil - authenticatedMillis(value.getString("server_time"))
    require(duration in 1..1_209_600_000L)
    value
        .put("api_origin", origin.trimEnd(*charArrayOf()))
        .put("lease_boot", clock.boot)
        .put("lease_elapsed", clock.elapsed)
        .put("lease_wall", clock.wall)
        .put("lease_last_elapsed", clock.elapsed)
        .put("lease_last_wall", clock.wall)
        .put("lease_duration", duration)
}

fun verifySession(context: Context, vault: TokenVault, api: AuthApi): PulseSession =
    vault.generation.verify {
        if (vault.hasOidcJournal()) {
            try {
                OidcFlow(context, vault, api::request).resume()
            } catch (failure: AuthFailure) {
                // Swallows only an oidc_attempt_failed that left stored tokens and a cleared
                // journal, so the existing session is verified next; every other OIDC failure
                // propagates.
                if (failure.code != "oidc_attempt_failed" || !vault.hasStoredTokens() || vault.hasOidcJournal()) {
                    throw failure
                }
            }
        }
        // A journal with no tokens means sign-in is still pending.
        if (!vault.hasStoredTokens() && vault.hasOidcJournal()) {
            throw AuthFailure("oidc_waiting")
        }
        val (current, revision) = vault.snapshot()
        if (current == null)
            // A null snapshot reports credentials_unavailable while tokens are stored, and
            // session_invalid when none are.
            throw AuthFailure(if (vault.hasStoredTokens()) "credentials_unavailable" else "session_invalid",
                vaultRevision = revision)
        // Tokens anchored to a different API origin are not sent to this one.
        if (current.optString("api_origin") != api.origin)
            throw AuthFailure("server_changed", vaultRevision = revision)
        try {
            val verified = try {
                api.request("/v1/access", access = current.getString("access_token"))
            } catch (accessFailure: AuthFailure) {
                // A vault write during the request takes precedence and this attempt reports
                // session_changed; only session_invalid from /v1/access leads to a refresh with
                // the stored refresh token.
                if (!vault.generation.isCurrent(revision)) throw AuthFailure("session_changed")
                if (accessFailure.code != "session_invalid") throw accessFailure
                api.request("/v1/auth/refresh", JSONObject().put("refresh_token", current.getString("refresh_token")))
            }
            // A reply for another user is rejected before any merge. The reply's keys then
            // overwrite the stored ones, and the save receives the revision read earlier.
            if (verified.getLong("user_id") != current.getLong("user_id")) throw AuthFailure("invalid_response")
            verified.keys().forEach { current.put(it, verified.get(it)) }
            saveVerified(context, vault, current, revision, api.origin, continuation = true)
        } catch (failure: AuthFailure) {
            // Failures are rethrown with the read revision attached, or as session_changed when
            // the vault has moved on.
            if (!vault.generation.isCurrent(revision)) throw AuthFailure("session_changed")
            throw AuthFailure(failure.code, failure.action, vaultRevision = revision)
        }
    }

/**
 * Returns an offline session while the stored lease is valid, persisting the advanced lease so
 * later checks measure from now. Any exception, including a bad field or a failed save, yields
 * null instead of propagating. stamp supplies the current clocks.
 */
fun offlineSession(context: Context, vault: TokenVault, stamp: () -> LeaseClock = { LeaseClock(context) }): PulseSession? =
    vault.generation.verify {
        try {
            val (current, revision) = vault.snapshot()
            if (current == null) throw IllegalStateException()
            // Only a session anchored to this build's API origin may be used offline.
            if (current.optString("api_origin") != BuildConfig.API_BASE_URL.trimEnd(*charArrayOf())) return@verify null
            val anchor = LeaseAnchor(
                current.getInt("lease_boot"), current.getLong("lease_elapsed"), current.getLong("lease_wall"),
                current.getLong("lease_last_elapsed"), current.getLong("lease_last_wall"),
                current.getLong("lease_duration"))
            val advanced = advanceOfflineLease(anchor, stamp()) ?: return@verify null
            // lease_wall is left as stored, matching advanceOfflineLease, which keeps wall
            // unchanged.
            current
                .put("lease_boot", advanced.boot)
                .put("lease_elapsed", advanced.elapsed)
                .put("lease_last_elapsed", advanced.lastElapsed)
                .put("lease_last_wall", advanced.lastWall)
            vault.save(current, revision)
            PulseSession(current, offline = true)
        } catch (_: Exception) {
            null
        }
    }

/**
 * Reads the vault without the verification lock or a revision, and reports 0 when nothing is
 * stored or any lease field is missing or malformed.
 */
fun leaseRemaining(context: Context, vault: TokenVault, stamp: () -> LeaseClock = { LeaseClock(context) }): Long =
    try {
        val saved = vault.read() ?: throw IllegalStateException()
        offlineLeaseRemaining(
            LeaseAnchor(
                saved.getInt("lease_boot"),
                saved.getLong("lease_elapsed"),
                saved.getLong("lease_wall"),
                saved.getLong("lease_last_elapsed"),
                saved.getLong("lease_last_wall"),
                saved.getLong("lease_duration")),
            stamp())
    } catch (_: Exception) {
        0L
    }
