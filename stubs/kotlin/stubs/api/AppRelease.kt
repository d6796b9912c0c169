// Stand-in for the company's API server: the newer app build it offers (built with aapt, signed with apksig).
package stubs.api

import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.json.JSONArray
import org.json.JSONObject

internal class AppRelease(val bytes: ByteArray, val signers: List<String>) {
    val sha256: String = sha256Hex(bytes)

    fun offer(): JSONObject = JSONObject()
        .put("available", true)
        .put("application_id", APPLICATION_ID)
        .put("version_code", VERSION_CODE)
        .put("version_name", VERSION_NAME)
        .put("bytes", bytes.size.toLong())
        .put("sha256", sha256)
        .put("signer_sha256", JSONArray(signers))

    companion object {
        const val APPLICATION_ID = "com.dalrilio.pulse"
        const val VERSION_CODE = 86L
        const val VERSION_NAME = "0.13.32"
        private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

        /** Packages a minimal manifest with aapt and signs it (v1 + v2) with the given key. */
        fun build(keys: KeyStore, alias: String, password: CharArray): AppRelease {
            val key = keys.getKey(alias, password) as PrivateKey
            val chain = keys.getCertificateChain(alias).map { it as X509Certificate }
            val dir = Files.createTempDirectory("stand-in-apk").toFile()
            try {
                val manifest = File(dir, "AndroidManifest.xml")
                manifest.writeText("""
                    <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$APPLICATION_ID">
                        <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="29" />
                        <application />
                    </manifest>
                """.trimIndent())
                val unsigned = File(dir, "unsigned.apk")
                val signed = File(dir, "signed.apk")
                val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
                    "--version-code", VERSION_CODE.toString(), "--version-name", VERSION_NAME,
                    "-I", FRAMEWORK, "-F", unsigned.path).redirectErrorStream(true).start()
                val log = aapt.inputStream.bufferedReader().readText()
                check(aapt.waitFor() == 0 && unsigned.isFile) { "aapt failed: $log" }
                val signer = ApkSigner.SignerConfig.Builder("stand-in", KeyConfig.Jca(key), chain).build()
                ApkSigner.Builder(listOf(signer))
                    .setInputApk(unsigned)
                    .setOutputApk(signed)
                    .setV1SigningEnabled(true)
                    .setV2SigningEnabled(true)
                    .setV3SigningEnabled(false)
                    .setV4SigningEnabled(false)
                    .build()
                    .sign()
                return AppRelease(signed.readBytes(), listOf(sha256Hex(chain.first().encoded)))
            } finally {
                dir.deleteRecursively()
            }
        }
    }
}
