/*
 * Keeps one owner's update-notice state as a single JSON object in private SharedPreferences and
 * turns it into system notifications for new working data and new app versions. Callers feed the
 * state through publication (a data package from a manifest), app (an app offer), consent and
 * dismiss (marking current items as seen or hidden). Then deliver posts whatever is still
 * unannounced, or hands it to a WorkManager job when outside the notice window. Every state change
 * runs under one lock shared by all instances in the process and is committed synchronously. The
 * two suspend functions at the end re-check the vault's session before writing an offer or
 * delivering, and map failures to worker results.
 */
package com.dalrilio.pulse

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance owns one preferences namespace. Only the default namespace bumps
 * updateNoticesChanges and cancels the shared deferred-notice work, so other namespaces stay
 * isolated.
 */
internal class UpdateNotices(
    private val context: Context,
    private val namespace: String = "pulse-update-notices",
) {
    /**
     * Holds three keys: "state" for the current owner, "baseline" for the last known package of a
     * user, and "enabled" for consent.
     */
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    private val manager = NotificationManagerCompat.from(context)

    /**
     * Stays false until consent() stores a value, so no notice is shown before the user opts in.
     */
    fun enabled(): Boolean = prefs.getBoolean("enabled", false)

    /**
     * Returns an empty state for this owner when the stored JSON is missing, cannot be parsed, or
     * belongs to another user or scope revision, so one owner never sees another's notices. An
     * offer that fails to parse is dropped instead of failing the read, and a missing target falls
     * back to the data id.
     */
    fun read(owner: NoticeOwner): UpdateNoticeState = synchronized(lock) {
        val json = runCatching { prefs.getString("state", null)?.let(::JSONObject) }.getOrNull() ?: return UpdateNoticeState(owner)
        // For example, stored user 5 with scope "r2", read by owner 5 with scope "r3", gives an
        // empty state.
        if (json.optLong("user", -1) != owner.user || json.optString("scope") != owner.scope) return UpdateNoticeState(owner)
        return UpdateNoticeState(
            owner = owner,
            knownPackage = json.optionalString("known"),
            data = json.optionalString("data")?.let { DataNotice(it, json.optBoolean("installed"), json.optionalString("target") ?: it) },
            notifiedData = json.optionalString("notified_data"),
            hiddenData = json.optionalString("hidden_data"),
            offer = json.optJSONObject("offer")?.let { runCatching { AppUpdateOffer.parse(it) }.getOrNull() },
            notifiedApp = json.optLong("notified_app"),
            hiddenApp = json.optLong("hidden_app"),
            knownContent = json.optionalString("content"),
            knownLineage = json.optionalString("lineage"),
        )
    }

    /**
     * org.json's put with a null value leaves the key out and optString then yields an empty
     * string, so treating empty as absent lets nullable fields round-trip as null.
     */
    private fun JSONObject.optionalString(key: String): String? = optString(key).takeIf(String::isNotEmpty)

    private fun save(state: UpdateNoticeState, consent: Boolean? = null) {
        val existing = runCatching { JSONObject(prefs.getString("state", null) ?: "{}") }.getOrNull()
        // Notifications already posted belong to the previous owner, so they are cancelled before
        // that owner's state is overwritten.
        if (existing?.has("user") == true && (existing.optLong("user") != state.owner.user || existing.optString("scope") != state.owner.scope)) cancelVisible()
        val body = JSONObject()
            .put("user", state.owner.user)
            .put("scope", state.owner.scope)
            .put("known", state.knownPackage)
            .put("content", state.knownContent)
            .put("lineage", state.knownLineage)
            .put("data", state.data?.id)
            .put("target", state.data?.targetPackage)
            .put("installed", state.data?.installed ?: false)
            .put("notified_data", state.notifiedData)
            .put("hidden_data", state.hiddenData)
            .put("notified_app", state.notifiedApp)
            .put("hidden_app", state.hiddenApp)
        state.offer?.let { body.put("offer", it.json()) }
        val editor = prefs.edit().putString("state", body.toString())
        // A baseline from another user is discarded. Otherwise it is refreshed from the new known
        // package, or, when the new state has none, from the same user's previously stored one.
        if (existing?.has("user") == true && existing.optLong("user") != state.owner.user) editor.remove("baseline")
        // The baseline keeps the last known package of the same user across scope changes.
        if (state.knownPackage != null) editor.putString("baseline", JSONObject()
            .put("user", state.owner.user)
            .put("known", state.knownPackage)
            .put("content", state.knownContent)
            .put("lineage", state.knownLineage)
            .toString())
        else if (existing?.optLong("user") == state.owner.user && existing.optString("known").isNotEmpty()) editor.putString("baseline", JSONObject()
            .put("user", state.owner.user)
            .put("known", existing.optString("known"))
            .put("content", existing.optString("content"))
            .put("lineage", existing.optString("lineage"))
            .toString())
        // The consent flag is written only when passed, which happens only from consent(), in the
        // same commit as the state.
        consent?.let { editor.putBoolean("enabled", it) }
        // commit is synchronous; a failed write throws here instead of being lost silently.
        check(editor.commit())
        // Observers only watch for a change in the counter, not its value.
        if (namespace == "pulse-update-notices") updateNoticesChanges.value += 1
    }

    /**
     * Throws JSONException for missing manifest fields, and IllegalStateException when the
     * manifest names another user or scope than the session, or when package_id is not 64
     * lowercase hex characters.
     */
    @Throws(JSONException::class)
    fun publication(session: PulseSession, manifest: JSONObject, before: LoadedOverview?, installed: LoadedOverview?) = synchronized(lock) {
        val owner = NoticeOwner(session.userId, session.scopeRevision)
        check(manifest.getLong("user_id") == owner.user && manifest.getString("scope_revision") == owner.scope)
        val packageId = manifest.getString("package_id")
        check(packageId.matches(Regex("[a-f0-9]{64}")))
        val current = read(owner)
        // When the state was reset (for example after a scope change), the known package, content
        // and lineage are taken from the baseline, or else from the raw state, of the same user.
        // Each field is kept only if it is a valid digest and becomes null otherwise.
        val baseline = if (current.knownPackage == null) {
            val saved = runCatching { JSONObject(prefs.getString("baseline", null) ?: prefs.getString("state", null) ?: "{}") }.getOrNull()
            if (saved?.optLong("user") == owner.user) current.copy(knownPackage = saved.optString("known").takeIf { it.matches(Regex("[a-f0-9]{64}")) }, knownContent = saved.optString("content").takeIf { it.matches(Regex("[a-f0-9]{64}")) }, knownLineage = saved.optString("lineage").takeIf { it.matches(Regex("[a-f0-9]{64}")) })
            else current
        } else current
        // parseContentNotice yields null for any malformed data_notice, so a bad notice does not
        // stop the package from being recorded.
        val value = publicationNotice(baseline, packageId, before?.packageId, installed?.packageId, parseContentNotice(manifest))
        // Cancels the visible data notification unless the new state keeps the same non-null data
        // id. For example, current "a…" and new "b…" cancels, while "a…" and "a…" keeps it.
        if (value.data?.id?.let { value.data?.id != current.data?.id } != false) manager.cancel(DATA_ID)
        save(value)
    }

    /**
     * Stores the offer (or its absence). Without an offer, any posted app-version notification is
     * removed.
     */
    fun app(session: PulseSession, offer: AppUpdateOffer?) = synchronized(lock) {
        val owner = NoticeOwner(session.userId, session.scopeRevision)
        save(appVersionNotice(read(owner), offer))
        if (offer == null) manager.cancel(APP_ID)
    }

    /**
     * Marks the current data and offer as already notified, so enabling notices does not announce
     * items that existed at consent time. Cancelling notifications and work happens after the lock
     * is released.
     */
    fun consent(value: Boolean, owner: NoticeOwner) {
        synchronized(lock) {
            val current = read(owner)
            save(current.copy(notifiedData = current.data?.id ?: current.notifiedData, notifiedApp = current.offer?.versionCode ?: current.notifiedApp), value)
        }
        cancelVisible()
        // A failure to reach WorkManager is ignored, so consent still completes.
        if (namespace == "pulse-update-notices") runCatching { WorkManager.getInstance(context).cancelUniqueWork("pulse-deferred-notice") }
    }

    /**
     * Each cancel is wrapped separately so a failure on one does not skip the other.
     */
    private fun cancelVisible() {
        runCatching { manager.cancel(DATA_ID) }
        runCatching { manager.cancel(APP_ID) }
    }

    /**
     * Any kind other than APP_NOTICE is treated as data. Dismissing also marks the item as
     * notified, so deliver will not post it again. Without a current offer, the app fields keep
     * their previous values.
     */
    fun dismiss(owner: NoticeOwner, kind: String) = synchronized(lock) {
        val current = read(owner)
        save(if (kind == APP_NOTICE) current.copy(hiddenApp = current.offer?.versionCode ?: current.hiddenApp, notifiedApp = current.offer?.versionCode ?: current.notifiedApp) else current.copy(hiddenData = current.data?.id, notifiedData = current.data?.id ?: current.notifiedData))
        manager.cancel(if (kind == APP_NOTICE) APP_ID else DATA_ID)
    }

    fun clear() = synchronized(lock) {
        // The consent flag is kept; only state and baseline are removed.
        check(prefs.edit().remove("state").remove("baseline").commit())
        manager.cancel(DATA_ID)
        manager.cancel(APP_ID)
        if (namespace == "pulse-update-notices") {
            updateNoticesChanges.value += 1
            WorkManager.getInstance(context).cancelUniqueWork("pulse-deferred-notice")
        }
    }

    /**
     * Before API 33 notifications need no runtime permission.
     */
    fun permissionGranted(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Requires both the app's own consent and the system setting; any exception counts as not
     * allowed.
     */
    fun systemAllowed(): Boolean = runCatching { enabled() && manager.areNotificationsEnabled() && permissionGranted() }.getOrDefault(false)

    private fun channels() {
        // Channels exist only from API 26. Creating an existing channel again does not reset
        // importance the user has changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val system = context.getSystemService(NotificationManager::class.java)
        listOf(DATA_CHANNEL to "Обновления данных", APP_CHANNEL to "Новые версии Pulse").forEach { (id, name) ->
            system?.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply { enableVibration(false) })
        }
    }

    /**
     * Returns true only when the notification was actually handed to the system. Callers mark an
     * item as notified only then, so a blocked channel or a failed notify leaves it pending.
     */
    private fun post(id: Int, channel: String, title: String, text: String, destination: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // The data URI and the request code both differ per destination, so the two notices get
        // separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extra.
        val intent = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("pulse://updates/$destination"))
            .putExtra(NOTICE_DESTINATION, destination)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // With VISIBILITY_PRIVATE, the lock screen shows this version, which carries only the app
        // name and none of the update text.
        val publicNotification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Northwind Pulse")
            .build()
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // notify can throw, for example when the permission is missing; that counts as not posted.
        return runCatching { manager.notify(id, notification); true }.getOrDefault(false)
    }

    /**
     * Posts at most one data and one app notice per call, and persists which ones were shown.
     */
    fun deliver(session: PulseSession, now: Long = System.currentTimeMillis(), includeData: Boolean = true) = synchronized(lock) {
        // Offline or not allowed: nothing changes, so pending items stay pending.
        if (session.offline || !systemAllowed()) return@synchronized
        var state = read(NoticeOwner(session.userId, session.scopeRevision))
        // Removes an app notice left over from an offer that no longer exists.
        if (state.offer == null) manager.cancel(APP_ID)
        // Each data id is announced once. includeData false leaves data for a later call.
        val data = state.data?.takeIf { includeData && it.id != state.notifiedData }
        // Only offers above this build's version code are announced.
        val offer = state.offer?.takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.versionCode != state.notifiedApp }
        if (data == null && offer == null) return@synchronized
        // A null slot means no delivery now and no deferral. For example, with now at 10:00 and
        // slot at 12:00, a worker is scheduled with a two-hour delay.
        val slot = NoticeWindow.next(now) ?: return@synchronized
        // Outside the notice window the delivery is deferred to a worker.
        if (slot > now) {
            val work = OneTimeWorkRequest.Builder(PulseNoticeWorker::class.java)
                .setInitialDelay(slot - now, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE keeps one pending deferred job; a newer call restarts its delay.
            WorkManager.getInstance(context).enqueueUniqueWork("pulse-deferred-notice", ExistingWorkPolicy.REPLACE, work)
            return@synchronized
        }
        channels()
        // Title and text depend on whether the data is already installed. notifiedData advances
        // only after a successful post.
        if (data != null && post(DATA_ID, DATA_CHANNEL, if (data.installed) "Данные обновлены" else "Новые данные готовы", if (data.installed) "Откройте Pulse, чтобы посмотреть обновлённые рабочие данные." else "Откройте Pulse, чтобы загрузить обновлённые рабочие данные.", DATA_NOTICE)) state = state.copy(notifiedData = data.id)
        // The version name is shown without a "-debug" suffix.
        if (offer != null && post(APP_ID, APP_CHANNEL, "Доступна новая версия Pulse", "Версия ${offer.versionName.removeSuffix("-debug")}. Откройте Pulse, чтобы загрузить обновление.", APP_NOTICE)) state = state.copy(notifiedApp = offer.versionCode)
        save(state)
    }

    companion object {
        /**
         * Kept in the companion so every instance, in any namespace, shares one lock.
         */
        private val lock = Any()
        const val DATA_CHANNEL = "pulse-data-updates"
        const val APP_CHANNEL = "pulse-app-updates"
        /**
         * Fixed ids mean each new notice replaces the previous one of the same kind, and cancel
         * targets it exactly.
         */
        const val DATA_ID = 701
        const val APP_ID = 702
    }
}

/**
 * Used both as the destination in the notification intent and as the kind compared in dismiss.
 */
internal const val APP_NOTICE = "app"

internal const val DATA_NOTICE = "data"

internal const val NOTICE_DESTINATION = "pulse_update_destination"

/**
 * Incremented after each change in the default namespace; only the change matters to collectors.
 */
internal val updateNoticesChanges = MutableStateFlow(0L)

/**
 * Any failure, including the check calls below, turns the whole notice into null.
 */
internal fun parseContentNotice(manifest: JSONObject): ContentNotice? = try {
    val notice = manifest.optJSONObject("data_notice")
    if (notice == null) null else {
        // The version must be the integer 1.
        check(notice.get("version") == 1)
        // Identifiers must be lowercase hex SHA-256 digests.
        fun hash(source: JSONObject, field: String) = source.getString(field).also {
            check(Regex("[a-f0-9]{64}").matches(it))
        }
        val baselines = notice.getJSONArray("baselines")
        // At most three baselines are accepted.
        check(baselines.length() <= 3)
        val packages = (0 until baselines.length()).map { index ->
            val item = baselines.getJSONObject(index)
            val changed = item.get("changed")
            // Must be a JSON boolean; a string like "true" is rejected.
            check(changed is Boolean)
            ContentBaseline(
                hash(item, "package_id"),
                hash(item, "content_id"),
                changed
            )
        }
        // Duplicate package ids reject the whole notice. For example, two baselines with the same
        // package_id give null.
        check(packages.map(ContentBaseline::packageId).distinct().size == packages.size)
        ContentNotice(hash(notice, "content_id"), packages, hash(notice, "lineage_id"))
    }
} catch (ignored: Throwable) {
    null
}

/**
 * Signers are sorted, so the same set always produces the same JSON.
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
            "/v1/app/update?application_id=${BuildConfig.APPLICATION_ID}&version_code=${BuildConfig.VERSION_CODE}",
            access = session.accessToken
        )
    }
): AppUpdateOffer? = withContext(Dispatchers.IO) {
    // Offline sessions never query the server and record nothing.
    if (session.offline) return@withContext null
    val (current, revision) = vault.snapshot()
    // Fails before any network call if the vault no longer holds exactly this user, token and
    // scope.
    if (current == null || current.optLong("user_id", -1L) != session.userId ||
        current.optString("access_token") != session.accessToken ||
        current.optString("scope_revision") != session.scopeRevision
    ) throw AuthFailure("session_changed")
    // An AuthFailure without a vault revision is rethrown carrying the revision read before the
    // request, so later handling targets that snapshot.
    val response = try {
        request()
    } catch (failure: AuthFailure) {
        throw AuthFailure(
            failure.code, failure.action,
            failure.vaultRevision ?: revision, failure.cause
        )
    }
    // getBoolean throws JSONException if "available" is missing.
    val offer = if (response.getBoolean("available")) AppUpdateOffer.parse(response) else null
    // The vault is read again inside vault.generation.snapshot, and the offer is stored only if
    // the session still matches after the request.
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
    // No readable session: retry if tokens are still stored, otherwise there is nothing to do.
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
            // A denied session is discarded, and working data is deleted only when the server
            // asked for it; the job then fails without retry.
            failure.action == "delete_working_data" || failure.code == "session_invalid" -> {
                discardDeniedSession(
                    vault, store, failure.vaultRevision,
                    deleteWorkingData = failure.action == "delete_working_data"
                )
                ListenableWorker.Result.failure()
            }
            // A certificate failure also ends without retry.
            failure.code == "certificate_invalid" -> ListenableWorker.Result.failure()
            else -> ListenableWorker.Result.retry()
        }
    } catch (ignored: Exception) {
        // Any other error, including a changed session, is retried later.
        ListenableWorker.Result.retry()
    }
}
