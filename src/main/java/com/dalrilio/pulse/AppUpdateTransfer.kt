/*
 * Downloads an update APK into a directory under a name built from its offered SHA-256, or reuses
 * an already-stored copy that still passes the length, digest and caller checks. Fresh downloads
 * are streamed into a temporary file, counted and hashed as they arrive, verified, and then
 * renamed into place under a shared lock. prepareAppUpdate wraps discovery and transfer between
 * two session checks that must report the same user and scope revision, and retries once on
 * recoverable failures. appUpdateErrorText turns any resulting failure into a user-facing message.
 */
package com.dalrilio.pulse

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Serializes the final check-and-rename step across concurrent calls in this process, so two
 * downloads of the same offer cannot interleave their delete and rename.
 */
private val apkCommitLock = Any()

internal fun receiveVerifiedApk(
    input: InputStream,
    directory: File,
    offer: AppUpdateOffer,
    verify: (File) -> Unit,
    onBytes: (Long) -> Unit = {},
    checkCancelled: () -> Unit = {},
): File {
    // The digest must be exactly 64 lowercase hex characters, because it becomes the file name and
    // is compared with the lowercase output built below; the size must lie between 1 and
    // 314,572,800 bytes (300 × 1,048,576).
    require(offer.sha256.matches(Regex("[a-f0-9]{64}")))
    require(offer.bytes in 1..314_572_800L)
    val target = File(directory, "${offer.sha256}.apk")
    // Rejects a target whose canonical parent is not the directory itself, so the file is only
    // ever written directly inside it.
    if (target.canonicalFile.parentFile != directory.canonicalFile) {
        throw ApkUpdateFailure(ApkFailure.STORAGE)
    }
    // A stored copy is returned only after its length, digest and verify all pass, and the full
    // size is reported as progress; cancellation still propagates, and any other failure falls
    // through to a fresh download.
    if (target.isFile) {
        try {
            checkExistingApk(offer, verify, target)
            checkCancelled()
            onBytes(offer.bytes)
            return target
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The cached copy is unusable; download a fresh one below.
        }
    }
    // The temporary file is created in the same directory, so the later renameTo stays within one
    // directory.
    val temporary = try {
        File.createTempFile("pulse-update-", ".part.apk", directory)
    } catch (error: IOException) {
        throw ApkUpdateFailure(ApkFailure.STORAGE, error)
    }
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var received = 0L
        val buffer = ByteArray(65_536)
        val stream = try {
            FileOutputStream(temporary)
        } catch (error: IOException) {
            throw ApkUpdateFailure(ApkFailure.STORAGE, error)
        }
        stream.use { output ->
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                // Zero-length reads are skipped without counting toward the total.
                if (read == 0) continue
                received += read
                // The read is rejected before it is written: with an offer of 1,000 bytes, reads
                // totalling 1,024 fail as TRUNCATED at that point.
                if (received > offer.bytes) throw ApkUpdateFailure(ApkFailure.TRUNCATED)
                try {
                    output.write(buffer, 0, read)
                } catch (error: IOException) {
                    throw ApkUpdateFailure(ApkFailure.STORAGE, error)
                }
                digest.update(buffer, 0, read)
                onBytes(received)
            }
            // A stream that ends short is also TRUNCATED; the sync forces the bytes to storage
            // before the file is hashed and renamed.
            if (received != offer.bytes) throw ApkUpdateFailure(ApkFailure.TRUNCATED)
            try {
                output.fd.sync()
            } catch (error: IOException) {
                throw ApkUpdateFailure(ApkFailure.STORAGE, error)
            }
        }
        // Each byte becomes two lowercase hex digits, matching the format required of
        // offer.sha256.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // The download must match the offered digest and pass the caller's
        // verification before it replaces the target file.
        if (actual != offer.sha256) throw ApkUpdateFailure(ApkFailure.CHECKSUM)
        verify(temporary)
        checkCancelled()
        // Inside the lock, cancellation is checked again, and a target that another call already
        // committed with the right length and digest is kept; the unused temporary is removed in
        // finally.
        synchronized(apkCommitLock) {
            checkCancelled()
            val existingValid = target.isFile &&
                target.length() == offer.bytes &&
                fileSha256(target) == offer.sha256
            if (!existingValid) {
                // A stale or corrupt target is removed before the rename, and a failed delete or
                // rename is reported as STORAGE.
                if (target.exists() && !target.delete()) {
                    throw ApkUpdateFailure(ApkFailure.STORAGE)
                }
                if (!temporary.renameTo(target)) {
                    throw ApkUpdateFailure(ApkFailure.STORAGE)
                }
            }
        }
    } finally {
        // Runs on every path; after a successful rename the temporary no longer exists, so this
        // delete has nothing to remove.
        temporary.delete()
    }
    return target
}

private fun checkExistingApk(offer: AppUpdateOffer, verify: (File) -> Unit, file: File) {
    // The cheap length comparison runs before hashing the whole file.
    if (file.length() != offer.bytes) throw ApkUpdateFailure(ApkFailure.TRUNCATED)
    if (fileSha256(file) != offer.sha256) throw ApkUpdateFailure(ApkFailure.CHECKSUM)
    verify(file)
}

/**
 * Prepares an update in a fixed order:
 *
 * 1. inspect the current live session and discover one offer;
 * 2. transfer and verify the file;
 * 3. inspect the current live session again and require the same identity;
 * 4. bind the final session.
 */
internal suspend fun prepareAppUpdate(
    checkSession: suspend () -> PulseSession,
    discover: suspend (PulseSession) -> AppUpdateOffer?,
    transfer: suspend (PulseSession, AppUpdateOffer) -> File,
    bind: suspend (PulseSession) -> Unit,
    onStage: (ApkUpdateProgress) -> Unit = {},
): PreparedAppUpdate? {
    // Holds the identity from the first attempt, so a retry under a different user or scope
    // revision fails with ACCOUNT.
    var attemptedIdentity: Pair<Long, Any?>? = null
    for (attempt in 0..1) {
        try {
            onStage(
                ApkUpdateProgress(
                    if (attempt == 0) {
                        "Проверяем доступ и версию…"
                    } else {
                        "Повторяем загрузку…"
                    },
                ),
            )
            val initial = checkSession()
            if (initial.offline) throw ApkUpdateFailure(ApkFailure.NETWORK)
            val initialIdentity = initial.userId to initial.scopeRevision
            attemptedIdentity?.let {
                if (it != initialIdentity) throw ApkUpdateFailure(ApkFailure.ACCOUNT)
            }
            attemptedIdentity = initialIdentity
            // No offer means no update: null is returned before any transfer or bind.
            val offer = discover(initial) ?: return null
            val file = transfer(initial, offer)
            onStage(ApkUpdateProgress("Проверяем доступ…", offer.bytes, offer.bytes))
            val final = checkSession()
            if (final.offline) throw ApkUpdateFailure(ApkFailure.NETWORK)
            val finalIdentity = final.userId to final.scopeRevision
            // The session must be unchanged after the transfer, otherwise the downloaded file is
            // not bound to it.
            if (finalIdentity != initialIdentity) throw ApkUpdateFailure(ApkFailure.ACCOUNT)
            bind(final)
            return PreparedAppUpdate(offer, file)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Retry once after session, connection or truncation failures;
            // a revoking auth failure and every other error are final.
            val recoverable = when (error) {
                is AuthFailure -> !updateDiscoveryCanRevoke(error) && when (error.code) {
                    "session_invalid", "session_changed", "connection_unavailable" -> true
                    else -> false
                }
                is ApkUpdateFailure -> error.reason in setOf(
                    ApkFailure.NETWORK,
                    ApkFailure.UNAVAILABLE,
                    ApkFailure.TRUNCATED,
                )
                else -> false
            }
            // Only the first attempt may continue; a second failure, or any non-recoverable one,
            // is rethrown.
            if (attempt == 0 && recoverable) continue
            throw error
        }
    }
    // The loop always either returns or throws by its second pass, so this line is never reached.
    throw IllegalStateException("Unreachable update retry")
}

internal fun appUpdateErrorText(error: Exception): String {
    val recovery = "Текущая версия сохранена."
    // A reason is found only for ApkUpdateFailure; any other exception falls to the null branch,
    // where an AuthFailure code selects the message and everything else gets a generic one. Every
    // message ends with the sentence saying the current version was kept.
    return when ((error as? ApkUpdateFailure)?.reason) {
        ApkFailure.NETWORK -> "Не удалось получить файл с сервера. Проверьте подключение и повторите загрузку."
        ApkFailure.HTTP -> "Не удалось получить файл с сервера. Проверьте подключение и повторите загрузку."
        ApkFailure.TRUNCATED,
        ApkFailure.CHECKSUM,
        -> "Файл обновления загрузился не полностью или повреждён. Повторите загрузку."
        ApkFailure.ARCHIVE -> "Android не смог прочитать файл обновления. Повторите загрузку; если ошибка сохранится, сообщите ответственному за приложение."
        ApkFailure.SIGNATURE,
        ApkFailure.IDENTITY,
        -> "Не удалось подтвердить подлинность обновления. Установка заблокирована; сообщите ответственному за приложение."
        ApkFailure.VERSION,
        ApkFailure.UNAVAILABLE,
        -> "Версия обновления изменилась. Нажмите «Проверить обновление» и повторите загрузку."
        ApkFailure.STORAGE -> "Недостаточно места или не удалось сохранить файл. Освободите память устройства и повторите загрузку."
        ApkFailure.CERTIFICATE -> "Не удалось проверить защищённое соединение. Проверьте дату и время устройства."
        ApkFailure.ACCOUNT -> "Аккаунт или права изменились во время загрузки. Повторите проверку обновления."
        null -> when ((error as? AuthFailure)?.code) {
            "session_invalid", "session_changed" -> "Не удалось обновить доступ к серверу. Повторите проверку обновления."
            "connection_unavailable" -> "Сервер временно недоступен. Проверьте подключение и повторите загрузку."
            "certificate_invalid" -> "Не удалось проверить защищённое соединение. Проверьте дату и время устройства."
            else -> "Не удалось подготовить обновление. Повторите проверку обновления."
        }
    }.let { "$it $recovery" }
}
