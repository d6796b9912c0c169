package com.dalrilio.pulse

import android.content.Context
import androidx.work.ListenableWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

internal const val APP_NOTICE = "app"

internal const val DATA_NOTICE = "data"

internal const val NOTICE_DESTINATION = "pulse_update_destination"

internal val updateNoticesChanges = MutableStateFlow(0L)

internal fun parseContentNotice(manifest: JSONObject): ContentNotice? = try {
    val notice = manifest.optJSONObject("data_notice")
    if (notice == null) null else {
        // Compared with the Int 1, so a string "1" fails the check.
        check(notice.get("version") == 1)
        // Identifiers must be lowercase hex SHA-256 digests.
        fun hash(source: JSONObject, field: String) = source.getString(field).also {
            check(Regex("[a-f0-9]{64}").matches(it))
        }
        val baselines = notice.getJSONArray("baselines")
        // An empty list is accepted; more than three entries is not.
        check(baselines.length() <= 3)
        val packages = (0 until baselines.length()).map { index ->
            val item = baselines.getJSONObject(index)
            val changed = item.get("changed")
            // get plus an is-check, so a string such as "true" is rejected rather than coerced.
            check(changed is Boolean)
            ContentBaseline(
                hash(item, "package_id"),
                hash(item, "content_id"),
                changed
            )
        }
        // Duplicate package ids reject the whole notice.
        check(packages.map(ContentBaseline::packageId).distinct().size == packages.size)
        ContentNotice(hash(notice, "content_id"), packages, hash(notice, "lineage_id"))
    }
} catch (ignored: Throwable) {
    null
}

/**
 * Signers are sorted so the array order does not depend on the collection's order.
 */
internal fun AppUpdateOffer.json() = JSONObject()
    .put("application_id", applicationId)
    .put("version_code", versionCode)
    .put("version_name", versionName)
    .put("bytes", bytes)
    .put("sha256", sha256)
    .put("signer_sha256", JSONArray(signers.sorted()))

/** Asks the server for an app update and records the resulting offer while the session is unchanged. */
internal suspend fun checkAppVersion(
    context: Context,
    session: PulseSession,
    vault: TokenVault = TokenVault(context),
    notices: UpdateNotices = UpdateNotices(context),
    request: () -> JSONObject = {
        AuthApi(BuildConfig.API_BASE_URL).request(
            "/v1/app/update?application_id=com.dalrilio.pulse&version_code=85",
            accessToken = session.accessToken
        )
    }
): AppUpdateOffer? = withContext(Dispatchers.IO) {
    // Offline sessions make no request and record nothing.
    if (session.offline) return@withContext null
    val (current, revision) = vault.snapshot()
    if (current == null || current.optLong("user_id", -1L) != session.userId ||
        current.optString("access_token") != session.accessToken ||
        current.optString("scope_revision") != session.scopeRevision
    ) throw AuthFailure("session_changed")
    val response = try {
        request()
    } catch (failure: AuthFailure) {
        // Rethrow with the vault revision read before the request when the failure carries none,
        // so later handling targets that revision.
        throw AuthFailure(
            failure.code, failure.action,
            failure.vaultRevision ?: revision, failure.cause
        )
    }
    val offer = if (response.getBoolean("available")) AppUpdateOffer.parse(response) else null
    // Re-read the vault after the request, so a token refresh or sign-out while it ran throws
    // session_changed instead of recording the offer under a replaced session.
    vault.generation.snapshot {
        val (after, afterRevision) = vault.snapshot()
        if (after == null || after.optLong("user_id", -1L) != session.userId ||
            after.optString("access_token") != session.accessToken ||
            after.optString("scope_revision") != session.scopeRevision
        ) throw AuthFailure("session_changed")
        try {
            notices.app(session, offer)
        } catch (failure: AuthFailure) {
            throw AuthFailure(
                failure.code, failure.action,
                failure.vaultRevision ?: afterRevision, failure.cause
            )
        }
    }
    offer
}

/**
 * Verifies the stored session and delivers pending update notices, mapping
 * the outcome to a worker result.
 */
internal suspend fun runNoticeCheck(
    context: Context,
    vault: TokenVault = TokenVault(context),
    store: PulseDataStore = PulseDataStore(context),
    notices: UpdateNotices = UpdateNotices(context),
    verifyAccess: (Context, TokenVault, AuthApi) -> PulseSession = ::verifySession
): ListenableWorker.Result = withContext(Dispatchers.IO) {
    // No readable session: retry while tokens are still stored, otherwise succeed because there is
    // nothing to check.
    if (vault.read() == null) {
        return@withContext if (vault.hasStoredTokens()) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
    }
    try {
        val session = verifyAccess(context, vault, AuthApi(BuildConfig.API_BASE_URL))
        vault.generation.snapshot {
            val (after, revision) = vault.snapshot()
            if (after == null || after.optLong("user_id", -1L) != session.userId ||
                after.optString("access_token") != session.accessToken ||
                after.optString("scope_revision") != session.scopeRevision
            ) throw AuthFailure("session_changed")
            try {
                notices.deliver(session)
            } catch (failure: AuthFailure) {
                throw AuthFailure(
                    failure.code, failure.action,
                    failure.vaultRevision ?: revision, failure.cause
                )
            }
        }
        ListenableWorker.Result.success()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: AuthFailure) {
        when {
            // Stored data is wiped only for delete_working_data; either case ends the work without
            // retry.
            failure.action == "delete_working_data" || failure.code == "session_invalid" -> {
                discardDeniedSession(
                    vault, store, failure.vaultRevision,
                    wipeContent = failure.action == "delete_working_data"
                )
                ListenableWorker.Result.failure()
            }
            failure.code == "certificate_invalid" -> ListenableWorker.Result.failure()
            else -> ListenableWorker.Result.retry()
        }
    } catch (ignored: Exception) {
        ListenableWorker.Result.retry()
    }
}
