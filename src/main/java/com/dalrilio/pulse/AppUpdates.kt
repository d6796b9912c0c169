package com.dalrilio.pulse

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * Default floor for verify: a candidate APK must have a strictly higher version code than this.
 */
private const val INITIAL_VERSION_CODE = 85L

object AppUpdates {
    @Suppress("DEPRECATION")
    private fun PackageInfo.version(): Long = if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()

    fun verify(context: Context, file: File, offer: AppUpdateOffer, installedVersion: Long = INITIAL_VERSION_CODE) {
        // The size check runs before hashing so a short or oversized file fails without being read
        // in full.
        if (file.length() != offer.bytes) throw ApkUpdateFailure(ApkFailure.TRUNCATED)
        val actual = file.fileSha256()
        if (actual != offer.sha256) throw ApkUpdateFailure(ApkFailure.CHECKSUM)
        val info = try {
            context.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (exception: RuntimeException) {
            throw ApkUpdateFailure(ApkFailure.ARCHIVE, exception)
        } ?: throw ApkUpdateFailure(ApkFailure.ARCHIVE)
        // Both the archive's package and the offer's applicationId must equal this app's package.
        if (info.packageName != context.packageName || offer.applicationId != context.packageName) throw ApkUpdateFailure(ApkFailure.IDENTITY)
        val candidateVersion = info.version()
        // The version must match the offer exactly and be strictly newer; an equal version is
        // rejected.
        if (candidateVersion != offer.versionCode || candidateVersion <= installedVersion) throw ApkUpdateFailure(ApkFailure.VERSION)
        // Signers are compared against this app's own installed APK.
        requireMatchingApkSigners(File(context.applicationInfo.sourceDir), file, offer.signers, Build.VERSION.SDK_INT)
    }

    fun download(
        context: Context,
        session: PulseSession,
        offer: AppUpdateOffer,
        progress: (ApkUpdateProgress) -> Unit = {},
        checkCancelled: () -> Unit = {},
    ): File {
        val directory = File(context.cacheDir, "app-updates")
        if (!directory.isDirectory && !directory.mkdirs()) throw ApkUpdateFailure(ApkFailure.STORAGE)
        // The file is named by its SHA-256, so a verified copy is reused for the same offer.
        val output = File(directory, "${offer.sha256}.apk")
        if (output.isFile) {
            // A cached copy that fails verification is downloaded again.
            try { verify(context, output, offer); checkCancelled(); return output } catch (error: CancellationException) { throw error } catch (ignored: Exception) { }
        }
        progress(ApkUpdateProgress("Подключаемся к серверу…"))
        val connection = (URL("${BuildConfig.API_BASE_URL}/v1/app/apks/${offer.sha256}?application_id=${offer.applicationId}").openConnection() as HttpsURLConnection)
        try {
            // Redirects are not followed; a 3xx reply ends up as an HTTP failure below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.useCaches = false
            // An uncompressed body keeps the received byte count comparable to offer.bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            val code = connection.responseCode
            if (code != HttpsURLConnection.HTTP_OK) {
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN) {
                    // The error body is read up to 64 KiB.
                    val body = connection.errorStream?.bufferedReader()?.use { reader ->
                        val builder = StringBuilder()
                        val buffer = CharArray(2048)
                        while (true) {
                            val read = reader.read(buffer)
                            if (read < 0) break
                            // This counts characters; an oversized error body becomes an HTTP
                            // failure instead of an auth failure.
                            if (builder.length + read > 65536) throw ApkUpdateFailure(ApkFailure.HTTP)
                            builder.append(buffer, 0, read)
                        }
                        builder.toString()
                    } ?: "{}"
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    // A blank or missing code becomes "session_invalid"; unparseable JSON gives
                    // the action "none".
                    throw AuthFailure(json?.optString("code")?.ifBlank { null } ?: "session_invalid", json?.optString("action") ?: "none")
                }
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
            // This is the start time; the check below compares elapsed nanoseconds with 600
            // seconds.
            val deadline = System.nanoTime()
            connection.inputStream.use { input -> return receiveVerifiedApk(input, directory, offer,
                {
                    progress(ApkUpdateProgress("Проверяем файл и подпись…", offer.bytes, offer.bytes))
                    verify(context, it, offer)
                },
                {
                    progress(ApkUpdateProgress("Загружаем обновление…", it, offer.bytes))
                },
                {
                    checkCancelled()
                    // The transfer gives up after ten minutes.
                    if (System.nanoTime() - deadline > 600_000_000_000L) throw ApkUpdateFailure(ApkFailure.NETWORK)
                }
            ) }
        } catch (exception: SSLException) {
            // SSLException is an IOException, so it must be caught first to keep the certificate
            // case apart.
            throw ApkUpdateFailure(if (tlsFailureCode(exception) == "certificate_invalid") {
                ApkFailure.CERTIFICATE
            } else {
                ApkFailure.NETWORK
            }, exception)
        } catch (exception: IOException) {
            throw ApkUpdateFailure(ApkFailure.NETWORK, exception)
        } finally { connection.disconnect() }
    }

    fun installationIntent(context: Context, file: File, offer: AppUpdateOffer): Intent {
        verify(context, file, offer)
        val trustedDirectory = File(context.cacheDir, "app-updates").canonicalFile
        // Only files directly inside the cache update directory are handed to the installer.
        check(file.canonicalFile.parentFile == trustedDirectory)
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            // Without install permission the caller gets the settings screen and must request
            // installation again afterwards.
            return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
