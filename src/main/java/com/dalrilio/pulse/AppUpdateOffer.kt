/*
 * Parses an update offer from JSON and throws unless the offer targets this application and passes
 * every field rule.
 */
package com.dalrilio.pulse

import org.json.JSONObject

data class AppUpdateOffer(val applicationId: String, val versionCode: Long, val versionName: String, val bytes: Long, val sha256: String, val signers: Set<String>) {
    companion object {
        /**
         * A missing or mistyped field throws JSONException, while a failed rule throws
         * IllegalStateException from check rather than an ApkUpdateFailure.
         */
        fun parse(value: JSONObject): AppUpdateOffer {
            // Duplicates fail because the set shrinks below the array length, so three entries
            // with two alike give two. Uppercase hex fails the digest pattern, and 314,572,800
            // bytes is 300 MiB.
            val signerArray = value.getJSONArray("signer_sha256")
            // Accepts only newer builds of this app with a bounded size and well-formed, duplicate-free digests
            return AppUpdateOffer(value.getString("application_id"), value.getLong("version_code"), value.getString("version_name"), value.getLong("bytes"), value.getString("sha256"), (0 until signerArray.length()).map { signerArray.getString(it) }.toSet()).also { offer -> check(offer.applicationId == BuildConfig.APPLICATION_ID && offer.versionCode > BuildConfig.VERSION_CODE && offer.bytes in 1L..314_572_800L && offer.sha256.matches(Regex("[a-f0-9]{64}")) && offer.signers.isNotEmpty() && offer.signers.size == signerArray.length() && offer.signers.all { it.matches(Regex("[a-f0-9]{64}")) }) }
        }
    }
}
