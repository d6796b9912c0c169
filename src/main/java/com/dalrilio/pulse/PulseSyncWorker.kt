/*
 * Runs one background sync pass under WorkManager: it reads stored tokens, verifies the session
 * with the auth API, delivers update notices, then runs PulseSync with the verified session. Each
 * outcome becomes a WorkManager Result. Denied sessions are discarded and fail, certificate
 * failures fail, and most other errors retry. Cancellation is rethrown so WorkManager can stop the
 * job.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class PulseSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // With no server configured there is nothing to sync, so the run counts as done rather
        // than retrying.
        if (BuildConfig.API_BASE_URL.isBlank()) return Result.success()
        val vault = TokenVault(applicationContext)
        withContext(Dispatchers.IO) { vault.read() } ?: return if (vault.hasStoredTokens()) {
            // Stored tokens exist but could not be read; retry instead of discarding them.
            Result.retry()
        } else {
            Result.success()
        }
        val preferences = applicationContext.getSharedPreferences("interface_preview", Context.MODE_PRIVATE)
        // This flag is passed to PulseSync.run and is false when the preference was never written.
        val mobile = preferences.getBoolean("mobile", false)
        try {
            val session = withContext(Dispatchers.IO) {
                verifySession(applicationContext, vault, AuthApi(BuildConfig.API_BASE_URL))
            }
            // Starts true so any path that does not finish notice delivery ends in a retry.
            var pollRescheduleNeeded = true
            try {
                checkAppVersion(applicationContext, session, vault)
                withContext(Dispatchers.IO) {
                    vault.generation.snapshot {
                        // Deliver update notices only while the stored session still matches the verified one.
                        val (stored, revision) = vault.snapshot()
                        // If the access token changed after verifySession, the strings differ and
                        // delivery is skipped as session_changed.
                        if (stored == null ||
                            stored.optLong("user_id", -1L) != session.userId ||
                            stored.optString("access_token") != session.accessToken ||
                            stored.optString("scope_revision") != session.scopeRevision
                        ) {
                            throw AuthFailure("session_changed")
                        }
                        try {
                            UpdateNotices(applicationContext).deliver(session)
                        } catch (reason: AuthFailure) {
                            // Adds the snapshot revision when the failure carries none, so a later
                            // discard targets the revision that was read.
                            throw AuthFailure(reason.code, reason.action, reason.vaultRevision ?: revision, reason.cause)
                        }
                    }
                }
                pollRescheduleNeeded = false
            } catch (reason: CancellationException) {
                throw reason
            } catch (reason: AuthFailure) {
                // These failures skip the best-effort handling and reach the outer catch, which
                // may discard the session or fail the job.
                if (updateDiscoveryCanRevoke(reason) || reason.code == "certificate_invalid") throw reason
                // Only an unconfigured update service lets a failed check end in success.
                pollRescheduleNeeded = reason.code != "application_updates_not_configured"
            } catch (reason: Exception) {
                // Update checks are best effort: sync still runs and the job is retried afterwards.
            }
            // The lambda returns the already verified session instead of verifying again.
            PulseSync.run(applicationContext, mobile, { session })
            return if (pollRescheduleNeeded) Result.retry() else Result.success()
        } catch (reason: CancellationException) {
            throw reason
        } catch (reason: AuthFailure) {
            // Only denials reach the discard below. For example, session_changed with no delete
            // action returns retry.
            if (reason.action != "delete_working_data" && reason.code != "session_invalid") {
                return if (reason.code == "certificate_invalid") Result.failure() else Result.retry()
            }
            // The session was denied: discard it, erasing local data when the server asks for it.
            withContext(Dispatchers.IO) {
                discardDeniedSession(
                    vault,
                    PulseDataStore(applicationContext),
                    reason.vaultRevision,
                    reason.action == "delete_working_data",
                )
            }
            // Failing stops retries with a session that was just discarded.
            return Result.failure()
        } catch (reason: IncrementalFailure) {
            return Result.failure()
        } catch (reason: Exception) {
            return Result.retry()
        }
    }
}
