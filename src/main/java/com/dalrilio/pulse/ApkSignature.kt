/*
 * Checks APK signatures with apksig and reduces each verified APK to a set of SHA-256 signer
 * certificate digests. A candidate APK passes only when its signer set, the installed APK's set
 * and the expected set are all equal. Every failure surfaces as an ApkUpdateFailure with reason
 * SIGNATURE.
 */
package com.dalrilio.pulse

import android.os.Build
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.MessageDigest

fun verifiedApkSigners(file: File, platform: Int): Set<String> {
    require(platform >= Build.VERSION_CODES.N)
    val result = try { ApkVerifier.Builder(file).setMinCheckedPlatformVersion(Build.VERSION_CODES.N).setMaxCheckedPlatformVersion(platform).build().verify() }
    catch (error: Exception) { throw ApkUpdateFailure(ApkFailure.SIGNATURE, error) }
    if (!result.isVerified) throw ApkUpdateFailure(ApkFailure.SIGNATURE)
    // Each certificate's encoded form becomes 64 lowercase hex characters, and an empty set is
    // rejected.
    return result.signerCertificates.map { certificate -> MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { byte -> "%02x".format(byte) } }.toSet().also { if (it.isEmpty()) throw ApkUpdateFailure(ApkFailure.SIGNATURE) }
}
fun requireMatchingApkSigners(installed: File, candidate: File, expected: Set<String>, platform: Int) {
    val current = verifiedApkSigners(installed, platform)
    // Set equality ignores order, and the candidate is verified only after expected matches
    // installed.
    if (expected != current || verifiedApkSigners(candidate, platform) != current) throw ApkUpdateFailure(ApkFailure.SIGNATURE)
}
