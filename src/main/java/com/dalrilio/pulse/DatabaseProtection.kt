package com.dalrilio.pulse

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * SQLCipher protection of one namespace's databases. Every database of the namespace shares one
 * password: 32 random bytes written as 64 lowercase hex characters. It is kept in the preferences
 * "<namespace>-protection" as "iv:ciphertext" (Base64), encrypted with an AES-GCM key that the
 * Android Keystore holds under "micro_labs_<namespace>_db_aes".
 */
class DatabaseProtection(context: Context, namespace: String) {
    private val prefs = context.getSharedPreferences("$namespace-protection", Context.MODE_PRIVATE)
    private val alias = "micro_labs_${namespace}_db_aes"

    /**
     * An open-helper factory keyed with the password as it is now, so a handle opened later still
     * uses the key captured here. cacheKib, when given, sets the page cache of every connection.
     */
    fun factory(cacheKib: Int? = null): SupportOpenHelperFactory {
        loadNative
        val hook = cacheKib?.let { size ->
            object : SQLiteDatabaseHook {
                override fun preKey(connection: SQLiteConnection) {}
                override fun postKey(connection: SQLiteConnection) {
                    connection.execute("PRAGMA cache_size=-$size", null, null)
                }
            }
        }
        return SupportOpenHelperFactory(password(), hook, false)
    }

    /**
     * Writes an encrypted copy of the plain database file to encrypted (a new file): schema, data
     * and user_version. The plain file must be closed by every other handle.
     */
    fun encryptCopy(plain: File, encrypted: File, progress: (String) -> Unit = {}) {
        progress("Шифруем данные")
        loadNative
        encrypted.parentFile?.mkdirs()
        val password = password()
        try {
            val source = SQLiteDatabase.openDatabase(plain.path, "", null, SQLiteDatabase.OPEN_READWRITE, null)
            try {
                val version = source.version
                source.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", arrayOf(encrypted.path, String(password, Charsets.US_ASCII)))
                try {
                    source.rawExecSQL("SELECT sqlcipher_export('encrypted')")
                    source.execSQL("PRAGMA encrypted.user_version=$version")
                } finally {
                    source.execSQL("DETACH DATABASE encrypted")
                }
            } finally {
                source.close()
            }
        } finally {
            password.fill(0)
        }
    }

    /** A copy of the current password for ATTACH ... KEY; the caller zeroes it after use. */
    fun captureCopyPassword(): ByteArray = password()

    /**
     * Drops the stored password and its Keystore key. Files encrypted with them can no longer be
     * opened; the next password is a new one.
     */
    fun forget() = synchronized(lock) {
        prefs.edit().remove("password").commit()
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        }
        Unit
    }

    /**
     * The stored password, or a new one stored first. A stored value that no longer decrypts is an
     * error: a new password could not open the files made with the old one.
     */
    private fun password(): ByteArray = synchronized(lock) {
        prefs.getString("password", null)?.let { stored ->
            val parts = stored.split(":", limit = 2)
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
                doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
            }
        }
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val password = random.joinToString("") { "%02x".format(it) }.toByteArray(Charsets.US_ASCII)
        random.fill(0)
        val wrapped = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key())
            Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(doFinal(password), Base64.NO_WRAP)
        }
        check(prefs.edit().putString("password", wrapped).commit()) { "Database password could not be stored" }
        password
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private val lock = Any()
        /**
         * SQLCipher's native library, loaded once. Where it is absent (the JVM, whose stand-in
         * classes need none) the failure is left to the first SQLCipher call, which reports it.
         */
        private val loadNative: Unit by lazy { runCatching { System.loadLibrary("sqlcipher") }; Unit }

        /** True for an existing file that starts with the plain SQLite header. */
        fun plain(file: File): Boolean = file.isFile && runCatching {
            RandomAccessFile(file, "r").use { input ->
                val header = ByteArray(16)
                input.length() >= 16 && run { input.readFully(header); true } &&
                    header.contentEquals("SQLite format 3\u0000".toByteArray(Charsets.US_ASCII))
            }
        }.getOrDefault(false)
    }
}
