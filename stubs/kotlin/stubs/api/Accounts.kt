// Stand-in for the company's API server: accounts, login tokens and the OIDC sign-in stand-in.
package stubs.api

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 2xx; the body is {code, action}. */
class ApiError(val status: Int, val code: String, val action: String = "none") : Exception(code)

internal class User(val id: Long, val username: String, val password: String, val mrIds: List<Long>) {
    companion object {
        fun list(array: JSONArray): List<User> = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val mrIds = item.getJSONArray("mr_ids")
            User(item.getLong("user_id"), item.getString("username"), item.getString("password"),
                (0 until mrIds.length()).map(mrIds::getLong))
        }
    }
}

internal class Session(val id: String, val user: User, var access: String, var refresh: String) {
    var accessExpires: Instant = Instant.EPOCH
    var active = false
}

private class OidcTransaction(
    val id: String, val secret: String, val challenge: String, val state: String,
    val purpose: String?, val expectedUser: Long?, val parent: Session?, val startedAt: Instant,
) {
    var phase = "begun" // begun -> prepared -> active, or done (PIN recovery), or cancelled
    var session: Session? = null
    var activationToken = ""
    var generation = 0
}

internal class Accounts(private val users: List<User>, private val scopeRevision: (User) -> String) {
    private val random = SecureRandom()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val transactions = HashMap<String, OidcTransaction>()

    private fun token(): String = ByteArray(32).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    /** Lease times: the app may work offline until offline_until (at most 14 days after server_time). */
    private fun lease(into: JSONObject): JSONObject {
        val now = now()
        return into.put("server_time", TIME.format(now)).put("offline_until", TIME.format(now.plus(LEASE)))
    }

    private fun record(session: Session): JSONObject = lease(JSONObject()
        .put("user_id", session.user.id)
        .put("username", session.user.username)
        .put("access_token", session.access)
        .put("refresh_token", session.refresh)
        .put("scope_revision", scopeRevision(session.user)))

    private fun open(user: User, active: Boolean): Session {
        val session = Session(token(), user, token(), token())
        session.active = active
        session.accessExpires = now().plus(ACCESS_LIFETIME)
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return session
    }

    private fun revoke(session: Session) {
        session.active = false
        byAccess.remove(session.access)
        byRefresh.remove(session.refresh)
    }

    @Synchronized
    fun login(body: JSONObject): JSONObject {
        if (body.optString("device_id").isBlank()) throw ApiError(400, "invalid_request")
        val password = body.optString("password")
        val user = users.firstOrNull { it.username == body.optString("username") }
        if (user == null || password.isEmpty() || !same(user.password, password)) throw ApiError(401, "invalid_credentials")
        return record(open(user, active = true))
    }

    /** The session behind "Authorization: Bearer <access token>", or 401 session_invalid. */
    @Synchronized
    fun session(authorization: String?): Session {
        val access = authorization?.removePrefix("Bearer ")?.takeIf { it != authorization }
        val session = access?.let(byAccess::get)
        if (session == null || !session.active || now() >= session.accessExpires) throw ApiError(401, "session_invalid")
        return session
    }

    @Synchronized
    fun access(authorization: String?): JSONObject {
        val session = session(authorization)
        return lease(JSONObject()
            .put("user_id", session.user.id)
            .put("username", session.user.username)
            .put("scope_revision", scopeRevision(session.user)))
    }

    /** Rotates both tokens of the session the refresh token belongs to. */
    @Synchronized
    fun refresh(body: JSONObject): JSONObject {
        val session = byRefresh[body.optString("refresh_token")]?.takeIf { it.active } ?: throw ApiError(401, "session_invalid")
        byAccess.remove(session.access)
        byRefresh.remove(session.refresh)
        session.access = token()
        session.refresh = token()
        session.accessExpires = now().plus(ACCESS_LIFETIME)
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return record(session)
    }

    @Synchronized
    fun logout(authorization: String?, body: JSONObject): JSONObject {
        val caller = session(authorization)
        val target = byRefresh[body.optString("refresh_token")]
        if (target == null || target.user.id != caller.user.id) throw ApiError(401, "session_invalid")
        revoke(target)
        return JSONObject().put("status", "revoked")
    }

    @Synchronized
    fun oidcBegin(body: JSONObject): JSONObject {
        val challenge = body.optString("code_challenge")
        if (body.optString("device_id").isBlank() || !challenge.matches(Regex("[A-Za-z0-9_-]{43}"))) {
            throw ApiError(400, "invalid_request")
        }
        val parent = if (body.has("parent_refresh")) {
            byRefresh[body.optString("parent_refresh")]?.takeIf { it.active } ?: throw ApiError(401, "session_invalid")
        } else null
        val purpose = if (body.has("purpose")) body.getString("purpose") else null
        val expected = if (purpose == null) null else body.optLong("expected_user_id")
        if (purpose != null && (purpose != "pin_reset" || expected == null || expected <= 0 || parent?.user?.id != expected)) {
            throw ApiError(403, "pin_recovery_unavailable")
        }
        val force = body.optBoolean("force_reauth")
        val transaction = OidcTransaction(token(), token(), challenge, token(), purpose, expected, parent, now())
        transactions[transaction.id] = transaction
        val nonce = token()
        val query = linkedMapOf(
            "client_id" to OIDC_CLIENT, "redirect_uri" to OIDC_CALLBACK, "response_type" to "code",
            "scope" to "openid", "state" to transaction.state, "nonce" to nonce,
            "code_challenge" to challenge, "code_challenge_method" to "S256",
        )
        if (force) query["max_age"] = "0"
        val url = OIDC_AUTHORIZE + "?" + query.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val answer = JSONObject()
            .put("redirect_uri", OIDC_CALLBACK)
            .put("authorization_url", url)
            .put("state", transaction.state)
            .put("nonce", nonce)
            .put("transaction_id", transaction.id)
            .put("transaction_secret", transaction.secret)
        if (purpose != null) {
            answer.put("pin_recovery_proof_version", 1)
                .put("server_started_at", transaction.startedAt.epochSecond)
                .put("purpose", purpose)
                .put("expected_user_id", expected)
        }
        return answer
    }

    private fun transaction(body: JSONObject): OidcTransaction {
        val transaction = transactions[body.optString("transaction_id")]
        if (transaction == null || !same(transaction.secret, body.optString("transaction_secret")) ||
            transaction.phase == "cancelled" || now().isAfter(transaction.startedAt.plus(TRANSACTION_LIFETIME))
        ) throw ApiError(401, "oidc_attempt_failed")
        return transaction
    }

    @Synchronized
    fun oidcCancel(body: JSONObject): JSONObject {
        val transaction = transaction(body)
        if (transaction.phase == "prepared") transaction.session?.let(::revoke)
        transaction.phase = "cancelled"
        return JSONObject().put("status", "cancelled")
    }

    /**
     * Takes the code the identity provider sent to the app. This stand-in has no identity
     * provider: the code it accepts is the username of the person who signed in there.
     */
    @Synchronized
    fun oidcPrepare(body: JSONObject): JSONObject {
        val transaction = transaction(body)
        if (transaction.phase != "begun" || !same(transaction.state, body.optString("state"))) {
            throw ApiError(401, "oidc_attempt_failed")
        }
        val verifier = body.optString("code_verifier")
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (verifier.length !in 43..128 || !same(challenge, transaction.challenge)) throw ApiError(401, "oidc_attempt_failed")
        val user = users.firstOrNull { it.username == body.optString("code") } ?: throw ApiError(401, "invalid_credentials")
        if (transaction.purpose != null) {
            val checked = now()
            if (Duration.between(transaction.startedAt, checked) > PIN_RECOVERY_WINDOW) throw ApiError(403, "pin_recovery_unavailable")
            transaction.phase = "done"
            return JSONObject()
                .put("transaction_id", transaction.id)
                .put("pin_recovery_proof_version", 1)
                .put("purpose", transaction.purpose)
                .put("expected_user_id", transaction.expectedUser)
                .put("server_started_at", transaction.startedAt.epochSecond)
                .put("user_id", user.id)
                .put("authentication_time", checked.epochSecond)
                .put("authentication_checked_at", checked.epochSecond)
        }
        val session = open(user, active = false)
        transaction.session = session
        transaction.activationToken = token()
        transaction.generation = 1
        transaction.phase = "prepared"
        return record(session)
            .put("transaction_id", transaction.id)
            .put("activation_token", transaction.activationToken)
            .put("generation", transaction.generation)
            .put("session_id", session.id)
    }

    /** Makes the prepared session usable; repeating the same activation gives the same session. */
    @Synchronized
    fun oidcActivate(body: JSONObject): JSONObject {
        val transaction = transaction(body)
        val session = transaction.session
        if (session == null || transaction.phase !in setOf("prepared", "active") ||
            !same(transaction.activationToken, body.optString("activation_token")) ||
            body.optInt("generation", -1) != transaction.generation
        ) throw ApiError(401, "oidc_attempt_failed")
        if (transaction.phase == "prepared") {
            session.active = true
            session.accessExpires = now().plus(ACCESS_LIFETIME)
            transaction.parent?.takeIf { it !== session }?.let(::revoke)
            transaction.phase = "active"
        }
        if (!session.active) throw ApiError(401, "session_invalid")
        return record(session).put("status", "active").put("session_id", session.id)
    }

    companion object {
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC)
        private val LEASE: Duration = Duration.ofDays(14)
        private val ACCESS_LIFETIME: Duration = Duration.ofHours(1)
        private val TRANSACTION_LIFETIME: Duration = Duration.ofMinutes(10)
        private val PIN_RECOVERY_WINDOW: Duration = Duration.ofSeconds(180)
        const val OIDC_CALLBACK = "com.dalrilio.pulse://oauth/callback"
        const val OIDC_CLIENT = "pulse-mobile"
        const val OIDC_AUTHORIZE = "https://auth.vendor.example/realms/portal-dev/protocol/openid-connect/auth"
    }
}
