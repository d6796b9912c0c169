/*
 * Downloads, checks and hands off a newer APK of the running app, and renders the settings card
 * that drives that flow. verify is the gate: size, SHA-256, package name, version code and signers
 * must all match the offer. download reuses a cached copy named by the hash if it still verifies;
 * otherwise it streams the file from the API with a bearer token and maps HTTP, TLS and I/O errors
 * to ApkFailure values. installationIntent verifies again before giving the file to the installer.
 * The card keeps busy, message, offer and file state, and moves from checking, to downloading
 * after confirming the stored session, to installing.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Default floor for verify, this build's own version code: a candidate APK must have a strictly
 * higher one.
 */
private const val INSTALLED_VERSION_CODE = BuildConfig.VERSION_CODE.toLong()

object AppUpdates {
    // On API 28 and later longVersionCode also carries the major version in its high bits; older
    // releases only have the int versionCode, whose deprecation warning is suppressed.
    @Suppress("DEPRECATION")
    private fun PackageInfo.version(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    // Returns nothing on success and throws ApkUpdateFailure naming the first failed check. The
    // cheap length test runs before the whole file is hashed, and the hash runs before the package
    // manager parses the archive, so an altered file is never parsed. Example: with
    // offer.versionCode 42 and installedVersion 41 the file passes, but a floor of 42 or an
    // archive reporting 43 fails with VERSION.
    fun verify(context: Context, file: File, offer: AppUpdateOffer, installedVersion: Long = INSTALLED_VERSION_CODE) {
        if (file.length() != offer.bytes) throw ApkUpdateFailure(ApkFailure.TRUNCATED)
        val actual = fileSha256(file)
        if (actual != offer.sha256) throw ApkUpdateFailure(ApkFailure.CHECKSUM)
        val info = try {
            // Runtime exceptions from parsing become ARCHIVE with the cause kept, and a null
            // result also becomes ARCHIVE.
            context.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (exception: RuntimeException) {
            throw ApkUpdateFailure(ApkFailure.ARCHIVE, exception)
        } ?: throw ApkUpdateFailure(ApkFailure.ARCHIVE)
        // Both the archive and the offer must name this app's own package, so an offer for another
        // application id is refused even when the file matches it.
        if (info.packageName != context.packageName || offer.applicationId != context.packageName) throw ApkUpdateFailure(ApkFailure.IDENTITY)
        val candidateVersion = info.version()
        // The candidate must equal the advertised code exactly and also be strictly above the
        // floor.
        if (candidateVersion != offer.versionCode || candidateVersion <= installedVersion) throw ApkUpdateFailure(ApkFailure.VERSION)
        // Last step: the candidate's signers are compared with the installed APK at sourceDir and
        // with the offer's signer list.
        requireMatchingApkSigners(File(context.applicationInfo.sourceDir), file, offer.signers, Build.VERSION.SDK_INT)
    }

    // Returns a verified APK under cacheDir/app-updates. progress receives labels and byte counts,
    // and checkCancelled is called after a cache hit and during the transfer so that the caller
    // can abort by throwing. This does blocking network and disk I/O, so the card runs it on
    // Dispatchers.IO.
    fun download(
        context: Context,
        session: PulseSession,
        offer: AppUpdateOffer,
        progress: (ApkUpdateProgress) -> Unit = {},
        checkCancelled: () -> Unit = {},
    ): File {
        val directory = File(context.cacheDir, "app-updates")
        if (!directory.isDirectory && !directory.mkdirs()) throw ApkUpdateFailure(ApkFailure.STORAGE)
        // Because the name is the hash, the same offer finds an earlier copy and a different offer
        // never reuses it.
        val output = File(directory, "${offer.sha256}.apk")
        // Cancellation thrown by checkCancelled is rethrown so that the catch-all cannot swallow
        // an abort.
        if (output.isFile) {
            // A cached copy that fails verification is downloaded again.
            try { verify(context, output, offer); checkCancelled(); return output } catch (error: CancellationException) { throw error } catch (ignored: Exception) { }
        }
        progress(ApkUpdateProgress("Подключаемся к серверу…"))
        // The hash in the path and application_id in the query select the build to fetch.
        val connection = (URL("${BuildConfig.API_BASE_URL}/v1/app/apks/${offer.sha256}?application_id=${offer.applicationId}").openConnection() as HttpsURLConnection)
        try {
            // Redirects are not followed, so a 3xx response reaches the code check and ends as
            // HTTP.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.useCaches = false
            // Identity encoding keeps the bytes received comparable to offer.bytes for progress
            // and for the length check.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            // Reading responseCode performs the connection, so TLS and I/O errors from here on
            // land in the catch blocks below.
            val code = connection.responseCode
            if (code != HttpsURLConnection.HTTP_OK) {
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN) {
                    // The error body is read up to 64 KiB.
                    val body = connection.errorStream?.bufferedReader()?.use { reader ->
                        val builder = StringBuilder()
                        // The body is read in 2048-character chunks and fails as HTTP once the
                        // total would pass 65536 characters, so a huge error body is never held in
                        // memory.
                        val buffer = CharArray(2048)
                        while (true) {
                            val read = reader.read(buffer)
                            if (read < 0) break
                            if (builder.length + read > 65536) throw ApkUpdateFailure(ApkFailure.HTTP)
                            builder.append(buffer, 0, read)
                        }
                        builder.toString()
                    } ?: "{}"
                    // A body that isn't JSON gives a null json, so the code falls back to
                    // session_invalid and the action to none. For example, the body "oops" yields
                    // AuthFailure("session_invalid", "none").
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    throw AuthFailure(json?.optString("code")?.ifBlank { null } ?: "session_invalid", json?.optString("action") ?: "none")
                }
                // 404 and 409 map to UNAVAILABLE, any 5xx to NETWORK, and everything else, such as
                // 302 or 400, to HTTP.
                throw ApkUpdateFailure(when (code) {
                    HttpsURLConnection.HTTP_NOT_FOUND,
                    HttpsURLConnection.HTTP_CONFLICT -> ApkFailure.UNAVAILABLE
                    else -> if (code >= 500) ApkFailure.NETWORK else ApkFailure.HTTP
                })
            }
            // Require 32 MiB of free space beyond the APK size.
            if (StatFs(directory.path).availableBytes < offer.bytes + 32 * 1024 * 1024) {
                throw ApkUpdateFailure(ApkFailure.STORAGE)
            }
            // Start point for the ten-minute limit. nanoTime is monotonic, so changes to the wall
            // clock do not affect it.
            val started = System.nanoTime()
            // receiveVerifiedApk gets three callbacks in order: one verifies the finished file,
            // one reports bytes received, and one checks for cancellation and timeout. Its file is
            // returned straight from download, and use closes the stream either way.
            connection.inputStream.use { input -> return receiveVerifiedApk(input, directory, offer,
                {
                    // The bar shows full (bytes of bytes) while the file is hashed and its
                    // signature checked.
                    progress(ApkUpdateProgress("Проверяем файл и подпись…", offer.bytes, offer.bytes))
                    verify(context, it, offer)
                },
                {
                    progress(ApkUpdateProgress("Загружаем обновление…", it, offer.bytes))
                },
                {
                    // Cancellation is checked first, so an abort wins over the timeout;
                    // 600_000_000_000 ns is 600 s.
                    checkCancelled()
                    // The transfer gives up after ten minutes.
                    if (System.nanoTime() - started > 600_000_000_000L) throw ApkUpdateFailure(ApkFailure.NETWORK)
                }
            ) }
        } catch (exception: SSLException) {
            // SSLException is caught before IOException because it is a subclass. Only a
            // tlsFailureCode of "certificate_invalid" becomes CERTIFICATE.
            throw ApkUpdateFailure(if (tlsFailureCode(exception) == "certificate_invalid") {
                ApkFailure.CERTIFICATE
            } else {
                ApkFailure.NETWORK
            }, exception)
        } catch (exception: IOException) {
            // Other I/O errors, socket timeouts included, become NETWORK.
            throw ApkUpdateFailure(ApkFailure.NETWORK, exception)
        } finally { connection.disconnect() }
    }

    // Verifies again because the cached file may have changed since the download, then requires
    // the file to sit directly in app-updates once symlinks and ".." are resolved. On Android 8
    // and later without install permission, it returns this package's settings screen instead of
    // the installer. Otherwise it returns ACTION_VIEW with a FileProvider content URI and a read
    // grant.
    fun installationIntent(context: Context, file: File, offer: AppUpdateOffer): Intent {
        verify(context, file, offer)
        val trustedDirectory = File(context.cacheDir, "app-updates").canonicalFile
        // check throws IllegalStateException, which the card's install catch turns into its
        // generic error text.
        check(file.canonicalFile.parentFile == trustedDirectory)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        }
        // The authority must match a FileProvider declared as packageName + ".updates" whose paths
        // cover the cache directory, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Renders nothing when LocalAccount is absent. busy disables every button and shows progress.
 * Progress goes through a remembered MutableStateFlow, so the download callbacks can publish from
 * the IO thread.
 */
@Composable
internal fun AppUpdateSettings(mobile: Boolean) {
    val actions = LocalAccount.current ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var offer by remember { mutableStateOf<AppUpdateOffer?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    val progressState = remember { MutableStateFlow<ApkUpdateProgress?>(null) }
    val progress by progressState.collectAsState()
    val notice = rememberUpdateNoticeState()
    // Keyed on busy as well, so a notice that arrives during an operation is applied once busy
    // turns false. A changed offer deletes the downloaded file, since that file belongs to the old
    // offer.
    LaunchedEffect(notice?.offer, busy) {
        if (busy) return@LaunchedEffect
        if (offer != notice?.offer) {
            file?.delete()
            file = null
            offer = notice?.offer
        }
    }
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Обновление приложения", style = MaterialTheme.typography.titleMedium)
            if (busy) {
                val current = progress
                if (current != null && current.total > 0) {
                    // The fraction is clamped to 0..1; for example, 5 MiB of 20 MiB gives 0.25.
                    val value = remember(current) { (current.received.toFloat() / current.total).coerceIn(0f, 1f) }
                    LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
                } else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The percentage uses Long integer division: 5_242_880 * 100 / 20_971_520 gives
                // 25.
                current?.let {
                    Text(
                        if (it.total > 0) "${it.label} ${(it.received * 100 / it.total).coerceIn(0, 100)}%" else it.label,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("apk-update-progress"),
                    )
                }
            }
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Remembered so the button keeps a stable callback. The state writes go through the
            // delegated vars, so they always reach the current state.
            val check: () -> Unit = remember(actions, context, progressState, scope) {
                {
                    busy = true; progressState.value = null; message = null
                    scope.launch {
                        try {
                            val found = checkAppVersion(context, actions.check())
                            // Any earlier download is deleted because the fresh result replaces
                            // the offer it was made for.
                            file?.delete(); file = null; offer = found
                            message = if (found == null) "Установлена актуальная версия." else null
                        } catch (failure: Exception) {
                            // Cancellation is rethrown so that leaving composition ends the
                            // coroutine; finally still clears busy.
                            if (failure is CancellationException) throw failure
                            // The account is denied only when updateDiscoveryCanRevoke accepts the
                            // failure.
                            if (failure is AuthFailure && updateDiscoveryCanRevoke(failure)) actions.deny(failure)
                            message = when ((failure as? AuthFailure)?.code) {
                                "application_updates_not_configured" -> "Обновления приложения пока не опубликованы."
                                else -> "Не удалось проверить обновление. Можно продолжать работу."
                            }
                        } finally {
                            busy = false
                        }
                    }
                }
            }
            OutlinedButton(check, enabled = !busy) { Text("Проверить обновления") }
            offer?.let { found ->
                Text(
                    "Доступна версия ${found.versionName.removeSuffix("-debug")}: ${"%.1f".format(found.bytes / 1_048_576.0)} МБ.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Without a verified file the card offers a download; with one it offers
                // installation.
                if (file == null) {
                    val download: () -> Unit = remember(actions, context, mobile, progressState, scope) {
                        {
                            // Network policy is checked here and again inside the download step,
                            // since the connection may change between the two checks.
                            if (!PulseSync.permitted(context, mobile)) {
                                message = "Для загрузки подключитесь к Wi-Fi или измените режим сети."
                            } else {
                                busy = true; message = null; progressState.value = null
                                scope.launch {
                                    try {
                                        // One TokenVault serves both the pre-download snapshot and
                                        // the later session recheck.
                                        val vault = TokenVault(context)
                                        // Gets the session source, the version check, the download
                                        // step, a session recheck and the progress sink. A null
                                        // result means no newer version.
                                        val update = prepareAppUpdate(
                                            actions.check,
                                            { session -> checkAppVersion(context, session) },
                                            { activeSession, activeOffer ->
                                                if (!PulseSync.permitted(context, mobile)) {
                                                    throw ApkUpdateFailure(ApkFailure.NETWORK)
                                                }
                                                withContext(Dispatchers.IO) {
                                                    // Captured inside the IO context, so ensureActive
                                                    // checks the coroutine running the download;
                                                    // cancelling the scope makes checkCancelled throw
                                                    // CancellationException.
                                                    val downloadContext = currentCoroutineContext()
                                                    // The second part of the snapshot is attached as
                                                    // vaultRevision to auth failures that lack one.
                                                    val snapshot = vault.snapshot()
                                                    val current = snapshot.first
                                                    // The stored session must still be the one the offer was checked with.
                                                    if (
                                                        current == null ||
                                                        current.optLong("user_id", -1) != activeSession.userId ||
                                                        current.optString("access_token") != activeSession.accessToken ||
                                                        current.optString("scope_revision") != activeSession.scopeRevision
                                                    ) throw AuthFailure("session_changed")
                                                    try {
                                                        AppUpdates.download(
                                                            context,
                                                            activeSession,
                                                            activeOffer,
                                                            { progressState.value = it },
                                                            { downloadContext.ensureActive() },
                                                        )
                                                    } catch (failure: AuthFailure) {
                                                        // Rebuilt to carry the vault revision seen before
                                                        // the download, unless the failure already has one.
                                                        throw AuthFailure(
                                                            failure.code,
                                                            failure.action,
                                                            failure.vaultRevision ?: snapshot.second,
                                                            failure.cause,
                                                        )
                                                    }
                                                }
                                            },
                                            { activeSession ->
                                                withContext(Dispatchers.IO) {
                                                    // Repeats the identity check: any difference in user
                                                    // id, token or scope revision throws
                                                    // session_changed.
                                                    val current = vault.snapshot().first
                                                    if (
                                                        current == null ||
                                                        current.optLong("user_id", -1) != activeSession.userId ||
                                                        current.optString("access_token") != activeSession.accessToken ||
                                                        current.optString("scope_revision") != activeSession.scopeRevision
                                                    ) throw AuthFailure("session_changed")
                                                }
                                            },
                                            { progressState.value = it },
                                        )
                                        // A null update clears both the file and the offer, and
                                        // the message reports the version as current.
                                        file = update?.file
                                        offer = update?.offer
                                        message = if (update == null) "Установлена актуальная версия."
                                        else "Файл проверен. Установку можно выполнить сейчас или позже."
                                    } catch (failure: Exception) {
                                        if (failure is CancellationException) throw failure
                                        if (failure is AuthFailure && updateDiscoveryCanRevoke(failure)) actions.deny(failure)
                                        message = appUpdateErrorText(failure)
                                    } finally {
                                        // Clearing progress here also stops a stale bar from
                                        // showing on the next run.
                                        busy = false; progressState.value = null
                                    }
                                }
                            }
                        }
                    }
                    Button(download, enabled = !busy) { Text("Загрузить обновление") }
                } else {
                    // Keyed on found, so a new offer gets a new lambda; file is read at click
                    // time, not captured.
                    val install: () -> Unit = remember(scope, context, found) {
                        {
                            scope.launch {
                                try {
                                    // file may have been cleared between composition and the
                                    // click.
                                    val downloaded = file ?: return@launch
                                    // installationIntent hashes the whole file, so it runs on IO.
                                    val intent = withContext(Dispatchers.IO) {
                                        AppUpdates.installationIntent(context, downloaded, found)
                                    }
                                    context.startActivity(intent)
                                    // Shown after either the installer or the permission screen
                                    // opens, since both are started the same way.
                                    message = "Если Android запросил разрешение, включите его и снова нажмите «Установить»."
                                } catch (failure: Exception) {
                                    message = "Android не смог открыть установку. Можно продолжать работу."
                                }
                            }
                        }
                    }
                    OutlinedButton(install, enabled = !busy) { Text("Установить") }
                }
            }
        }
    }
}
