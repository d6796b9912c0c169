// Stand-in for the company's API server: temporary smoke run (to be deleted).
package stubs.api

import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.sql.DriverManager
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

private class Answer(val status: Int, val body: ByteArray, val length: String?) {
    val json get() = JSONObject(String(body))
}

private fun call(base: String, path: String, body: JSONObject? = null, access: String? = null): Answer {
    val c = URL(base + path).openConnection() as HttpsURLConnection
    c.instanceFollowRedirects = false
    c.setRequestProperty("Accept", "application/json")
    c.setRequestProperty("X-Pulse-Version-Code", "85")
    if (access != null) c.setRequestProperty("Authorization", "Bearer $access")
    if (body != null) {
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = c.responseCode
    val bytes = (if (status in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
    return Answer(status, bytes, c.getHeaderField("Content-Length")).also { c.disconnect() }
}

private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
private fun ok(condition: Boolean, what: String) { check(condition) { "FAILED: $what" }; println("ok  $what") }

fun main() {
    System.setProperty("javax.net.ssl.trustStore", "stubs/data/stub-trust.p12")
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    val started = System.nanoTime()
    val stub = PulseApiStub().start(0)
    println("started ${stub.baseUrl} in ${(System.nanoTime() - started) / 1_000_000} ms")
    val base = stub.baseUrl
    try {
        ok(call(base, "/v1/auth/login", JSONObject().put("username", "lead").put("password", "nope").put("device_id", "d1")).let {
            it.status == 401 && it.json.getString("code") == "invalid_credentials" }, "wrong password -> 401 invalid_credentials")
        val login = call(base, "/v1/auth/login", JSONObject().put("username", "lead").put("password", "lead-2026").put("device_id", "d1"))
        println("login: ${login.json}")
        val record = login.json
        ok(login.status == 200 && record.getLong("user_id") == 1003L, "login lead")
        val lease = java.time.Duration.between(java.time.Instant.parse(record.getString("server_time").take(19) + "Z"),
            java.time.Instant.parse(record.getString("offline_until").take(19) + "Z"))
        ok(lease.toMillis() in 1..1_209_600_000L, "lease $lease")
        var access = record.getString("access_token")
        var refresh = record.getString("refresh_token")
        ok(call(base, "/v1/access", access = access).let { it.status == 200 && it.json.getLong("user_id") == 1003L }, "access")
        ok(call(base, "/v1/access", access = "bogus").let { it.status == 401 && it.json.getString("code") == "session_invalid" }, "unknown token -> session_invalid")

        val manifest = call(base, "/v1/sync/manifest?incremental=true", access = access).json
        println("manifest: $manifest")
        val id = manifest.getString("package_id")
        val pkg = call(base, "/v1/sync/packages/$id", access = access)
        ok(pkg.status == 200 && pkg.length == manifest.getLong("bytes").toString() && pkg.body.size.toLong() == manifest.getLong("bytes"), "package length ${pkg.body.size}")
        ok(sha(pkg.body) == id && manifest.getString("sha256") == id, "package sha256")
        val file = File.createTempFile("smoke", ".sqlite").apply { writeBytes(pkg.body); deleteOnExit() }
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${file.path}").use { db ->
            fun one(sql: String) = db.createStatement().use { s -> s.executeQuery(sql).use { r -> r.next(); r.getString(1) } }
            ok(one("PRAGMA user_version") == "3", "user_version 3")
            ok(one("PRAGMA integrity_check") == "ok", "integrity ok")
            ok(db.createStatement().use { s -> s.executeQuery("PRAGMA foreign_key_check").use { !it.next() } }, "no foreign key violations")
            ok(one("SELECT identity_hash FROM room_master_table") == "8bfc148928084c426d110e855e498057", "identity hash")
            for ((table, key) in listOf("monthly_overview" to "rows", "representatives" to "representatives", "pharmacies" to "pharmacies",
                    "pharmacy_dimensions" to "dimensions", "pharmacy_facts" to "facts")) {
                ok(one("SELECT COUNT(*) FROM $table").toInt() == manifest.getInt(key), "$table count ${manifest.getInt(key)}")
            }
            ok(one("SELECT COUNT(*) FROM employee_plan").toInt() == manifest.getJSONObject("extensions").getInt("employee_plan_v1"), "plan rows")
            ok(one("SELECT row_count||','||representative_count||','||pharmacy_count||','||dimension_count||','||fact_count||','||source_revision||','||sales_as_of FROM package_metadata WHERE id=1") ==
                listOf("rows", "representatives", "pharmacies", "dimensions", "facts", "source_revision", "sales_as_of").joinToString(",") { manifest.get(it).toString() }, "metadata matches manifest")
            ok(one("SELECT COUNT(*) FROM monthly_overview o WHERE quantity <> (SELECT COALESCE(SUM(f.quantity),0) FROM pharmacy_facts f JOIN pharmacy_dimensions d ON d.id=f.dimension_id WHERE d.mr_key=o.mr_key AND f.month=o.month)") == "0", "overview = sum of facts")
            ok(one("SELECT COUNT(*) FROM monthly_overview o WHERE quantity_mom IS NOT (SELECT p.quantity FROM monthly_overview p WHERE p.mr_key=o.mr_key AND p.month=date(o.month,'-1 month'))") == "0", "mom = previous month's value")
            ok(one("SELECT COUNT(*) FROM monthly_overview o WHERE quantity_yoy IS NOT (SELECT p.quantity FROM monthly_overview p WHERE p.mr_key=o.mr_key AND p.month=date(o.month,'-1 year'))") == "0", "yoy = year-ago value")
            db.createStatement().use { s -> s.executeQuery("SELECT * FROM monthly_overview ORDER BY mr_key, month DESC LIMIT 2").use { r ->
                while (r.next()) println("   " + (1..11).joinToString(" | ") { r.getString(it) ?: "null" }) } }
            db.createStatement().use { s -> s.executeQuery("SELECT * FROM employee_plan ORDER BY month DESC LIMIT 2").use { r ->
                while (r.next()) println("   " + (1..9).joinToString(" | ") { r.getString(it) ?: "null" }) } }
        }
        ok(call(base, "/v1/sync/manifest", access = access).json.getString("package_id") == id, "same data -> same package id")
        stub.publishNewData()
        val next = call(base, "/v1/sync/manifest", access = access).json
        println("data_notice after publish: ${next.getJSONObject("data_notice")}")
        ok(next.getString("package_id") != id && next.getLong("source_revision") == manifest.getLong("source_revision") + 1, "publishNewData -> new package id")
        ok(call(base, "/v1/sync/packages/${next.getString("package_id")}", access = access).let { sha(it.body) == next.getString("package_id") }, "new package served")
        val ivanova = call(base, "/v1/auth/login", JSONObject().put("username", "ivanova").put("password", "ivanova-2026").put("device_id", "d2")).json
        ok(call(base, "/v1/sync/packages/${next.getString("package_id")}", access = ivanova.getString("access_token")).status == 404, "other user's package -> 404")
        ok(call(base, "/v1/sync/manifest", access = ivanova.getString("access_token")).json.getInt("representatives") == 1, "ivanova sees 1 representative")

        val rotated = call(base, "/v1/auth/refresh", JSONObject().put("refresh_token", refresh)).json
        ok(rotated.getString("access_token") != access && call(base, "/v1/access", access = access).status == 401, "refresh rotates tokens")
        ok(call(base, "/v1/auth/refresh", JSONObject().put("refresh_token", refresh)).status == 401, "old refresh token refused")
        access = rotated.getString("access_token"); refresh = rotated.getString("refresh_token")

        ok(call(base, "/v1/app/update?application_id=com.dalrilio.pulse&version_code=85", access = access).json.getBoolean("available") == false, "no update by default")
        stub.updateAvailable = true
        val offer = call(base, "/v1/app/update?application_id=com.dalrilio.pulse&version_code=85", access = access).json
        println("offer: $offer")
        val apk = call(base, "/v1/app/apks/${offer.getString("sha256")}?application_id=com.dalrilio.pulse", access = access)
        ok(apk.status == 200 && apk.body.size.toLong() == offer.getLong("bytes") && sha(apk.body) == offer.getString("sha256"), "apk bytes + sha256")
        val apkFile = File.createTempFile("smoke", ".apk").apply { writeBytes(apk.body); deleteOnExit() }
        val verified = ApkVerifier.Builder(apkFile).setMinCheckedPlatformVersion(24).setMaxCheckedPlatformVersion(35).build().verify()
        ok(verified.isVerified && verified.isVerifiedUsingV2Scheme, "apk signature as the app checks it (API 24..35): v2 ${verified.isVerifiedUsingV2Scheme}")
        val older = ApkVerifier.Builder(apkFile).setMinCheckedPlatformVersion(19).setMaxCheckedPlatformVersion(35).build().verify()
        ok(older.isVerified && older.isVerifiedUsingV1Scheme, "v1 signature (API 19..35): v1 ${older.isVerifiedUsingV1Scheme}")
        ok(verified.signerCertificates.map { sha(it.encoded) } == listOf(offer.getJSONArray("signer_sha256").getString(0)), "signer_sha256")
        val manifestXml = ApkUtils.getAndroidManifest(DataSources.asDataSource(java.io.RandomAccessFile(apkFile, "r")))
        ok(ApkUtils.getPackageNameFromBinaryAndroidManifest(manifestXml.duplicate()) == "com.dalrilio.pulse" &&
            ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifestXml.duplicate()) == 86L, "apk package + version 86")
        stub.tamperApk = true
        ok(call(base, "/v1/app/apks/${offer.getString("sha256")}", access = access).let { it.body.size == apk.body.size && sha(it.body) != offer.getString("sha256") }, "tampered apk differs")
        stub.tamperApk = false
        ok(call(base, "/v1/app/update?application_id=com.dalrilio.pulse&version_code=86", access = access).json.getBoolean("available") == false, "no offer for 86")

        ok(call(base, "/v1/auth/oidc/config").json.getBoolean("enabled"), "oidc config")
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val begin = call(base, "/v1/auth/oidc/begin", JSONObject().put("device_id", "d1").put("code_challenge", challenge).put("force_reauth", true)
            .put("parent_access", access).put("parent_refresh", refresh)).json
        println("begin: $begin")
        val proof = { JSONObject().put("transaction_id", begin.getString("transaction_id")).put("transaction_secret", begin.getString("transaction_secret")) }
        val prepared = call(base, "/v1/auth/oidc/prepare", proof().put("state", begin.getString("state")).put("code", "lead").put("code_verifier", verifier)).json
        ok(prepared.getLong("user_id") == 1003L && call(base, "/v1/access", access = prepared.getString("access_token")).status == 401, "prepared session not active yet")
        val active = call(base, "/v1/auth/oidc/activate", proof().put("activation_token", prepared.getString("activation_token")).put("generation", prepared.getInt("generation"))).json
        ok(active.getString("status") == "active" && active.getString("session_id") == prepared.getString("session_id") &&
            call(base, "/v1/access", access = prepared.getString("access_token")).status == 200, "activated session works")
        ok(call(base, "/v1/access", access = access).status == 401, "parent session replaced")
        val pin = call(base, "/v1/auth/oidc/begin", JSONObject().put("device_id", "d1").put("code_challenge", challenge).put("force_reauth", true)
            .put("parent_access", active.getString("access_token")).put("parent_refresh", active.getString("refresh_token"))
            .put("purpose", "pin_reset").put("expected_user_id", 1003)).json
        val pinProof = call(base, "/v1/auth/oidc/prepare", JSONObject().put("transaction_id", pin.getString("transaction_id"))
            .put("transaction_secret", pin.getString("transaction_secret")).put("state", pin.getString("state")).put("code", "lead").put("code_verifier", verifier)).json
        println("pin_reset prepare: $pinProof")
        ok(pinProof.getInt("pin_recovery_proof_version") == 1 && pinProof.getLong("server_started_at") == pin.getLong("server_started_at"), "pin recovery proof")

        ok(call(base, "/v1/auth/logout", JSONObject().put("refresh_token", active.getString("refresh_token")), active.getString("access_token")).status == 200, "logout")
        ok(call(base, "/v1/access", access = active.getString("access_token")).status == 401, "revoked after logout")
        println("SMOKE OK")
    } finally {
        stub.stop()
    }
}
