/*
 * Runs one sync of the user's data package under a mutex. It checks the session against the token
 * vault, reads the local store and fetches a manifest. It then reports that the installed package
 * is current, stops when the network is not allowed, or downloads a delta or full package into a
 * temporary file for the store to install. Downloads use HttpsURLConnection with status, size and
 * elapsed-time checks and publish each new percent to the shared progress flow, which the run
 * clears when it ends. Failures become fixed codes and stage labels for the diagnostics, and then
 * user messages through the top-level functions.
 */
package com.dalrilio.pulse

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PulseSync {
    /**
     * Held for the whole of run, including checkSession, so two runs through this object never
     * overlap or interleave their writes to progress and the store.
     */
    private val lock = Mutex()
    /**
     * Shared state for observers. It is null when no run is active, replaced by stage() and by the
     * download callback, and set back to null in run's finally block.
     */
    val progress = MutableStateFlow<SyncProgress?>(null)
    /**
     * Returns false when there is no active network or its capabilities are unknown. Otherwise it
     * returns true when mobile data is allowed, or when the active network uses Wi-Fi transport.
     */
    internal fun permitted(context: Context, mobile: Boolean): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return mobile || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Uses the empty default checkpoint, so a download started here stops early only on the
     * 30-minute limit, the socket timeouts or an error.
     */
    internal fun download(session: PulseSession, file: File, expected: Long, id: String) =
        downloadChecked(session, file, expected, id)

    /**
     * The checkpoint runs after the response code arrives and between reads, so a caller can abort
     * the transfer by throwing from it.
     */
    private fun downloadChecked(
        session: PulseSession, file: File, expected: Long, id: String,
        checkpoint: () -> Unit = {}
    ) {
        // Accepts sizes from 1 byte to 2^31 bytes inclusive. A zero, negative or larger size fails
        // with IllegalArgumentException before any connection is opened.
        require(expected in 1..Int.MAX_VALUE.toLong() + 1)
        // The id must be exactly 64 lowercase hex characters, so it goes into the URL path without
        // escaping.
        require(id.matches(Regex("[a-f0-9]{64}")))
        val url = URL("${BuildConfig.API_BASE_URL}/v1/sync/packages/$id")
        // Rejects a base URL that is not HTTPS, which makes the HttpsURLConnection cast on the
        // next line hold.
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpsURLConnection
        // Taken before the request, so the 1,800,000 ms (30 minute) limit below covers the
        // connection, any error body and the whole package body.
        val startedAt = SystemClock.elapsedRealtime()
        try {
            // A 3xx answer is not followed. It lands in the non-200 branch and becomes an
            // AuthFailure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            // Asks for uncompressed bytes, so a declared Content-Length can be compared with the
            // expected package size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("X-Pulse-Version-Code", BuildConfig.VERSION_CODE.toString())
            // Reading responseCode performs the request. An SSLException or IOException here is
            // turned into an AuthFailure by the catches at the end.
            val status = connection.responseCode
            checkpoint()
            if (SystemClock.elapsedRealtime() - startedAt > 1_800_000L) throw SyncFailure("download_timeout")
            if (status != HttpURLConnection.HTTP_OK) {
                // Reads the error body in 2048-char chunks and stops adding once the total would
                // pass 65,536 chars. For example, 64,512 chars held plus a 2048-char chunk stops
                // at 64,512. A missing error stream gives "{}".
                val body = connection.errorStream?.let { input ->
                    input.bufferedReader().use { reader ->
                        val buffer = CharArray(2048)
                        val response = StringBuilder()
                        var count = reader.read(buffer)
                        while (count != -1) {
                            checkpoint()
                            if (SystemClock.elapsedRealtime() - startedAt > 1_800_000L) throw SyncFailure("download_timeout")
                            if (response.length + count > 64 * 1024) break
                            response.append(buffer, 0, count)
                            count = reader.read(buffer)
                        }
                        response.toString()
                    }
                } ?: "{}"
                // A truncated or non-JSON body gives null. Then, as with a missing key, the code
                // is session_invalid for 401 and package_unavailable for any other status, and the
                // action is "none".
                val error = runCatching { JSONObject(body) }.getOrNull()
                throw AuthFailure(
                    error?.optString("code", if (status == 401) "session_invalid" else "package_unavailable")
                        ?: if (status == 401) "session_invalid" else "package_unavailable",
                    error?.optString("action", "none") ?: "none"
                )
            }
            // A missing or non-numeric Content-Length is accepted. Only a declared length that
            // differs from expected fails.
            val declaredLength = connection.getHeaderField("Content-Length")?.toLongOrNull()
            if (declaredLength != null && declaredLength != expected) {
                throw SyncFailure("download_size_mismatch")
            }
            // Every IOException inside this block is wrapped in SyncFileFailure, which the outer
            // catch rethrows unchanged, so it is reported as file_write_failed. This covers
            // opening the file, receivePackageBytes and the sync.
            connection.inputStream.use { input ->
                try {
                    FileOutputStream(file).use { output ->
                        var lastPercent = -1L
                        receivePackageBytes(input, output, expected, {
                            checkpoint()
                            if (SystemClock.elapsedRealtime() - startedAt > 1_800_000L) {
                                throw SyncFailure("download_timeout")
                            }
                        }) { receivedBytes ->
                            val percent = receivedBytes * 100 / expected
                            if (percent != lastPercent) {
                                progress.value = SyncProgress(
                                    session.userId,
                                    session.scopeRevision,
                                    "Загружаем данные",
                                    receivedBytes,
                                    expected,
                                    progress.value?.startedAt ?: SystemClock.elapsedRealtime()
                                )
                                lastPercent = percent
                            }
                        }
                        // Forces the written bytes to storage before the stream closes and the
                        // file is handed to the store.
                        output.fd.sync()
                    }
                } catch (exception: IOException) {
                    // Avoids wrapping a SyncFileFailure a second time, since it is itself an
                    // IOException.
                    if (exception is SyncFileFailure) throw exception
                    throw SyncFileFailure(exception)
                }
            }
        } catch (exception: AuthFailure) {
            // AuthFailure and SyncFileFailure are rethrown first so the broader IOException
            // handler below cannot relabel them as connection_unavailable.
            throw exception
        } catch (exception: SyncFileFailure) {
            throw exception
        } catch (exception: SSLException) {
            // SSLException is an IOException, so it has to be caught before the general handler to
            // keep its own code from tlsFailureCode.
            throw AuthFailure(tlsFailureCode(exception), cause = exception)
        } catch (exception: IOException) { throw AuthFailure("connection_unavailable", cause = exception) }
        finally { connection.disconnect() }
    }

    /**
     * Returns the overview now in effect with the message to show. The defaults build the real
     * collaborators. notices is created only when the vault's generation is the same object as
     * authSessionGeneration, and it is null otherwise.
     */
    internal suspend fun run(
        context: Context, mobile: Boolean,
        checkSession: suspend () -> PulseSession,
        vault: TokenVault = TokenVault(context),
        store: PulseDataStore = PulseDataStore(context),
        manifest: (PulseSession) -> JSONObject = { session ->
            AuthApi(BuildConfig.API_BASE_URL).request("/v1/sync/manifest?incremental=true", access = session.accessToken)
        },
        transfer: ((PulseSession, File, Long, String) -> Unit)? = null,
        permitted: () -> Boolean = { PulseSync.permitted(context, mobile) },
        freeBytes: () -> Long = { StatFs(context.filesDir.path).availableBytes },
        notices: UpdateNotices? = if (vault.generation === authSessionGeneration) UpdateNotices(context) else null,
        refreshAccess: () -> PulseSession = { verifySession(context, vault, AuthApi(BuildConfig.API_BASE_URL)) }
    ): Pair<LoadedOverview?, String> {
        return lock.withLock {
            // Tracks where a failure happened. stage(), storage() and direct assignments update
            // it, and both failure handlers read it.
            var diagnosticStage = SyncStage.ACCESS
            var requiredBytes: Long? = null
            var availableBytes: Long? = null
            // A failing session check is recorded at the ACCESS stage unless it is a cancellation,
            // and is then rethrown unchanged.
            val session = try { checkSession() } catch (exception: Exception) {
                if (exception !is CancellationException) {
                    SafeSyncDiagnostics.record(
                        context,
                        syncFailureSnapshot(diagnosticStage, exception)
                    )
                }
                throw exception
            }
            val startedAt = SystemClock.elapsedRealtime()
            // Maps known stage texts, including those the store reports through ::stage, to a
            // diagnostic stage. Unknown texts keep the current stage. Each call publishes a
            // progress value without byte counts, so the percent disappears.
            fun stage(text: String) {
                diagnosticStage = when (text) {
                    "Проверяем загруженный файл" -> SyncStage.VERIFY
                    "Загружаем изменения" -> SyncStage.DOWNLOAD_DELTA
                    "Подготавливаем данные" -> SyncStage.IMPORT
                    "Загружаем полную версию данных" -> SyncStage.DOWNLOAD_FULL
                    "Завершаем обновление" -> SyncStage.COMMIT
                    "Шифруем данные" -> SyncStage.ENCRYPT
                    "Загружаем данные" -> SyncStage.DOWNLOAD_FULL
                    else -> diagnosticStage
                }
                progress.value = SyncProgress(session.userId, session.scopeRevision, text, startedAt = startedAt)
            }
            // Keeps the required and free figures for the failure snapshot. Free space equal to
            // the requirement also fails.
            fun storage(required: Long) {
                diagnosticStage = SyncStage.STORAGE
                requiredBytes = required
                availableBytes = freeBytes()
                if (availableBytes!! <= required) throw SyncFailure("insufficient_storage")
            }
            // This text maps to no stage, so diagnosticStage stays ACCESS until the vault checks
            // pass.
            stage("Проверяем обновления")
            // The outer try only clears progress, so this also happens after the early returns.
            // The inner try records the failure and delivers pending notices.
            try {
            try {
            // The blocking work runs on the IO dispatcher, and each return@withContext value
            // becomes run's result.
            withContext(Dispatchers.IO) {
                // The session from checkSession must still match the stored user_id, access_token
                // and scope_revision. vaultRevision is kept to tag AuthFailures raised later.
                val (current, vaultRevision) = vault.snapshot()
                if (current == null || current.optLong("user_id", -1L) != session.userId ||
                    current.optString("access_token") != session.accessToken ||
                    current.optString("scope_revision") != session.scopeRevision
                ) throw AuthFailure("session_changed")
                try {
                // Repeats the same match inside snapshotGrant. The second value of its result is
                // the grant revision handed to all later grant checks.
                val preparationGrant = vault.generation.snapshotGrant {
                    val (stored, _) = vault.snapshot()
                    if (stored == null || stored.optLong("user_id", -1L) != session.userId ||
                        stored.optString("access_token") != session.accessToken ||
                        stored.optString("scope_revision") != session.scopeRevision
                    ) throw AuthFailure("session_changed")
                }.second
                diagnosticStage = SyncStage.READ_BASE
                store.cleanupInterruptedImports()
                // Leftover temporary downloads from interrupted runs.
                val filesRoot = context.filesDir.canonicalFile
                // Removes only regular files whose name matches the exact temporary pattern and
                // whose canonical parent is filesDir itself. Entries whose canonical path leads
                // elsewhere are left alone.
                context.filesDir.listFiles().orEmpty()
                    .filter { it.name.matches(Regex("pulse-download-[a-f0-9-]{36}\\.sqlite")) && it.isFile && it.canonicalFile.parentFile == filesRoot }
                    .forEach { it.delete() }
                // The current data, the delta baseline and the store generation are all read
                // before the network call. The generation is passed to the install step.
                val currentData = store.read(session)
                val baseline = store.incrementalBase(session)
                val generation = store.generation()
                diagnosticStage = SyncStage.MANIFEST
                val manifest = withRefreshingGrant(vault, session, preparationGrant, refreshAccess, manifest)
                // Rejects a manifest for another user or scope. A missing field throws
                // JSONException, which is recorded as sync_failed.
                if (manifest.getLong("user_id") != session.userId || manifest.getString("scope_revision") != session.scopeRevision) {
                    throw SyncFailure("manifest_scope_mismatch")
                }
                // Does nothing without notices. It rechecks the grant and the stored session, and
                // adds the vault revision to an AuthFailure that has none. runCatching drops any
                // failure, so notices never fail the run.
                fun recordNotice(installed: LoadedOverview?, deliver: Boolean) {
                    val tracker = notices ?: return
                    runCatching {
                        vault.generation.snapshot {
                            val checked = currentGrantSession(vault, session, preparationGrant)
                            val (storedSession, revision) = vault.snapshot()
                            if (storedSession == null || storedSession.optLong("user_id", -1L) != checked.userId
                                || storedSession.optString("access_token") != checked.accessToken
                                || storedSession.optString("scope_revision") != checked.scopeRevision
                            ) throw AuthFailure("session_changed")
                            try {
                                tracker.publication(checked, manifest, currentData, installed)
                                if (deliver) tracker.deliver(checked)
                            } catch (failure: AuthFailure) {
                                throw AuthFailure(
                                    failure.code, failure.action,
                                    failure.vaultRevision ?: revision, failure.cause
                                )
                            }
                        }
                    }
                }
                // Records the publication without delivering, before it is known whether a
                // download follows.
                recordNotice(currentData, false)
                // The same package id needs no download. The grant check runs before renames are
                // accepted and notices are delivered.
                if (currentData?.packageId == manifest.getString("package_id")) {
                    currentGrantSession(vault, session, preparationGrant)
                    RepresentativeRenames(context).accept(manifest, currentData)
                    recordNotice(currentData, true)
                    return@withContext currentData to "Эта версия данных уже загружена."
                }
                // When the network is not allowed, the data is left as is and pending notices are
                // still delivered.
                if (!permitted()) {
                    recordNotice(currentData, true)
                    return@withContext currentData to "Новые данные готовы. Для загрузки подключитесь к Wi-Fi или измените режим сети."
                }
                // The random UUID name matches the cleanup pattern above, so a file left by a
                // killed process is removed on the next run.
                val temporary = File(context.filesDir, "pulse-download-${UUID.randomUUID()}.sqlite")
                val freshData = try {
                    // Captured so the non-suspending callbacks below can check cancellation with
                    // ensureActive.
                    val loadingContext = currentCoroutineContext()
                    // Checks cancellation, then runs the store's operation inside snapshotGrant
                    // after a grant check, and returns the operation's result.
                    fun installCheckedData(operation: () -> LoadedOverview): LoadedOverview {
                        loadingContext.ensureActive()
                        return vault.generation.snapshotGrant {
                            currentGrantSession(vault, session, preparationGrant)
                            operation()
                        }.first
                    }
                    val transfers = manifest.optJSONArray("transfers")
                    // A delta is used only when a baseline exists and the manifest has transfers.
                    // It is the first entry of kind delta with format 1 whose base package id,
                    // scope revision and source revision all match the baseline. In every other
                    // case the full package is loaded.
                    val delta = baseline
                        ?.takeIf { transfers != null }
                        ?.let { base ->
                            (0 until transfers!!.length()).map(transfers::getJSONObject).firstOrNull {
                                it.optString("kind") == "delta" && it.optInt("format_version") == 1 &&
                                    it.optString("base_package_id") == base.packageId &&
                                    it.optString("base_scope_revision") == base.metadata.scope_revision &&
                                    it.optLong("base_source_revision") == base.metadata.source_revision
                            }
                        }
                    val installed = if (delta != null && baseline != null) {
                        val deltaBytes = delta.getLong("bytes")
                        // Uses the same range as downloadChecked, but reports it as a SyncFailure
                        // with a message code instead of an IllegalArgumentException.
                        if (deltaBytes !in 1..Int.MAX_VALUE.toLong() + 1) throw SyncFailure("manifest_size_invalid")
                        // The delta needs four times the baseline, plus the delta, plus 64 MiB.
                        // For example, a 100 MiB baseline and a 10 MiB delta need 474 MiB.
                        storage(baseline.bytes * 4 + deltaBytes + 64 * 1024 * 1024L)
                        stage("Загружаем изменения")
                        // The delta's sha256 is passed as the digest, which the default path uses
                        // as the package id in the download URL.
                        downloadFile(session, temporary, deltaBytes, delta.getString("sha256"), transfer, preparationGrant, vault, refreshAccess, loadingContext)
                        // Cancellation is checked again after the transfer, before the grant check
                        // and the install.
                        loadingContext.ensureActive()
                        diagnosticStage = SyncStage.APPLY_DELTA
                        currentGrantSession(vault, session, preparationGrant)
                        store.installDelta(temporary, delta, manifest, session, baseline, generation, ::stage, ::installCheckedData) { loadingContext.ensureActive() }
                    } else {
                        val packageBytes = manifest.getLong("bytes")
                        if (packageBytes !in 1..Int.MAX_VALUE.toLong() + 1) throw SyncFailure("manifest_size_invalid")
                        // The full package needs three times its size plus 64 MiB. For example,
                        // 200 MiB needs 664 MiB.
                        storage(packageBytes * 3 + 64 * 1024 * 1024L)
                        stage("Загружаем данные")
                        downloadFile(session, temporary, packageBytes, manifest.getString("package_id"), transfer, preparationGrant, vault, refreshAccess, loadingContext)
                        loadingContext.ensureActive()
                        diagnosticStage = SyncStage.IMPORT
                        currentGrantSession(vault, session, preparationGrant)
                        store.install(temporary, manifest, session, generation, ::stage, ::installCheckedData)
                    }
                    // Written synchronously only after a successful install. A failure to write is
                    // ignored and does not fail the sync.
                    runCatching {
                        context.getSharedPreferences("pulse-sync-status", Context.MODE_PRIVATE).edit()
                            .putLong("user_id", session.userId).putLong("updated", System.currentTimeMillis())
                            .commit()
                    }
                    installed
                } finally {
                    // Removes the temporary file whether the install succeeded or failed.
                    temporary.delete()
                }
                // Delivers notices against the newly installed data.
                recordNotice(freshData, true)
                return@withContext freshData to "Данные обновлены."
                } catch (authFailure: AuthFailure) {
                    // Any AuthFailure raised after the first vault snapshot gets that snapshot's
                    // revision unless it already carries one.
                    throw AuthFailure(authFailure.code, authFailure.action, authFailure.vaultRevision ?: vaultRevision, authFailure.cause)
                }
            }
            } catch (exception: Exception) {
                // The storage figures are set only when storage() ran, and are null otherwise.
                if (exception !is CancellationException) {
                    SafeSyncDiagnostics.record(
                        context,
                        syncFailureSnapshot(diagnosticStage, exception, availableBytes, requiredBytes)
                    )
                }
                // Pending notices are still delivered unless the run was cancelled or rejected
                // with an auth error other than a connectivity or package one.
                if (exception !is CancellationException && !(exception is AuthFailure && exception.code !in listOf("connection_unavailable", "package_unavailable"))) {
                    // Rechecks the stored session against the run's session before delivering. Any
                    // failure is dropped, so the original exception is what leaves run.
                    withContext(Dispatchers.IO) {
                        runCatching {
                            vault.generation.snapshot {
                                val (current, revision) = vault.snapshot()
                                if (current == null || current.optLong("user_id", -1L) != session.userId ||
                                    current.optString("access_token") != session.accessToken ||
                                    current.optString("scope_revision") != session.scopeRevision
                                ) throw AuthFailure("session_changed")
                                try {
                                    notices?.deliver(session)
                                } catch (failure: AuthFailure) {
                                    throw AuthFailure(
                                        failure.code, failure.action,
                                        failure.vaultRevision ?: revision, failure.cause
                                    )
                                }
                            }
                        }
                    }
                }
                throw exception
            }
            } finally {
                // Runs on success, on failure and on cancellation, so observers never keep a stale
                // stage.
                progress.value = null
            }
        }
    }

    private fun downloadFile(
        session: PulseSession,
        destination: File,
        expected: Long,
        digest: String,
        client: ((PulseSession, File, Long, String) -> Unit)?,
        grantRevision: Long,
        vault: TokenVault,
        grantSessionProvider: () -> PulseSession,
        loadingContext: CoroutineContext
    ) {
        // A supplied client replaces the HTTP download. The default path passes ensureActive as
        // the checkpoint, so cancellation between reads throws CancellationException, which none
        // of downloadChecked's catches intercept.
        withRefreshingGrant(vault, session, grantRevision, grantSessionProvider) { refreshed ->
            if (client != null) {
                client(refreshed, destination, expected, digest)
            } else {
                downloadChecked(refreshed, destination, expected, digest) {
                    loadingContext.ensureActive()
                }
            }
        }
    }
}

/** A sync failure with a fixed code, kept in the diagnostics and mapped to a message by syncFailureMessage. */
class SyncFailure(val code: String) : Exception(code)

/** Writing the downloaded package to the device failed; the cause is the original I/O error. */
class SyncFileFailure(cause: IOException) : IOException(cause.message, cause)

/**
 * The state of a running sync: the user and scope revision it runs for, the stage text, the bytes
 * received of the expected size while downloading, and when the run started (elapsedRealtime).
 */
data class SyncProgress(
    val user: Long,
    val scope: String,
    val text: String,
    val received: Long? = null,
    val expected: Long? = null,
    val startedAt: Long,
) {
    /** The stage text, the download percentage when known, and the time since the start, e.g. "Загружаем данные · 42% · 1:05". */
    fun displayText(clock: Long): String {
        // A percent is shown only when both counts are known and expected is positive. For
        // example, 42,000 of 100,000 shows 42%.
        val percent = if (received != null && expected != null && expected > 0) " · ${received * 100 / expected}%" else ""
        // Whole seconds since the start, never negative when the clock reads earlier than
        // startedAt.
        val seconds = ((clock - startedAt) / 1000).coerceAtLeast(0)
        // Minutes are unpadded and seconds take two digits. For example, 65 s gives 1:05 and 3,725
        // s gives 62:05.
        return "$text$percent · ${seconds / 60}:${"%02d".format(seconds % 60)}"
    }
}

/** The stages of a sync run as recorded in the diagnostics; label is the report's wording. */
enum class SyncStage(val label: String) {
    /**
     * ACCESS is the first stage. stage() never selects READ_BASE, MANIFEST, STORAGE, APPLY_DELTA
     * or ACCESS, which run sets directly.
     */
    ACCESS("проверка доступа"),
    READ_BASE("чтение сохранённой базы"),
    MANIFEST("получение сведений о данных"),
    STORAGE("проверка свободного места"),
    DOWNLOAD_DELTA("загрузка изменений"),
    DOWNLOAD_FULL("загрузка данных"),
    VERIFY("проверка загруженного файла"),
    IMPORT("подготовка данных"),
    ENCRYPT("шифрование данных"),
    APPLY_DELTA("применение изменений"),
    COMMIT("завершение обновления"),
}

/**
 * What the diagnostics keep of a failed sync: the stage, a fixed code, the exception types of the
 * cause chain, the first app frame, and the free and required bytes when storage was checked. No
 * message, path, account data or figures.
 */
data class SyncFailureSnapshot(
    val stage: SyncStage,
    val code: String,
    val types: String,
    val frame: String?,
    val freeBytes: Long? = null,
    val requiredBytes: Long? = null,
)

/** The fixed code of a failure: the server's or the sync's own code, else one per failure kind. */
fun syncFailureSnapshot(
    stage: SyncStage,
    exception: Throwable,
    freeBytes: Long? = null,
    requiredBytes: Long? = null,
): SyncFailureSnapshot {
    /**
     * Failures of any type not listed here are recorded as sync_failed.
     */
    val code = when (exception) {
        is AuthFailure -> exception.code
        is SyncFailure -> exception.code
        is SyncFileFailure -> "file_write_failed"
        is IncrementalFailure -> "delta_failed"
        is LocalDataFailure -> "local_data_unreadable"
        is RepresentativeRenameFailure -> "representative_history"
        else -> "sync_failed"
    }
    /**
     * Follows the cause chain for at most four exceptions and stops at a null cause or one that
     * points to itself. For example, it gives "AuthFailure > SSLHandshakeException", cut to 180
     * chars.
     */
    val types = generateSequence(exception) { it.cause?.takeIf { cause -> cause !== it } }.take(4)
        .joinToString(" > ") { it.javaClass.simpleName }.take(180)
    /**
     * The first stack frame in the app's package, or null when there is none.
     */
    val frame = exception.stackTrace.firstOrNull { it.className.startsWith("com.dalrilio.pulse.") }
        ?.let { "${it.className}.${it.methodName}:${it.lineNumber}" }?.take(180)
    return SyncFailureSnapshot(stage, code, types, frame, freeBytes, requiredBytes)
}

/** The message shown after a failed sync; hasData tells whether a stored base is still shown. */
fun syncFailureMessage(snapshot: SyncFailureSnapshot?, hasData: Boolean): String {
    val reason = when (snapshot?.code) {
        // Without a snapshot only the generic sentence is given.
        null -> "Не удалось обновить данные."
        "connection_unavailable", "download_timeout" -> "Нет связи с сервером Pulse."
        "certificate_invalid" -> "Не удалось проверить сертификат сервера Pulse."
        "insufficient_storage" -> {
            // Rounds the shortfall up to whole MiB. For example, 524,288 missing bytes give 1.
            // Absent figures count as zero.
            val missing = (snapshot.requiredBytes ?: 0L) - (snapshot.freeBytes ?: 0L)
            "Недостаточно места на устройстве: освободите ещё ${(missing + 1024 * 1024 - 1) / (1024 * 1024)} МБ."
        }
        "download_size_mismatch", "manifest_size_invalid", "manifest_scope_mismatch" -> "Сервер передал неполные или неверные данные."
        "session_changed" -> "Вход изменился во время обновления."
        "file_write_failed" -> "Не удалось записать данные на устройство."
        else -> "Не удалось обновить данные (${snapshot.stage.label})."
    }
    // The suffix depends only on whether stored data is still shown.
    return reason + if (hasData) " Показана последняя проверенная база." else " Повторите проверку данных в настройках."
}
