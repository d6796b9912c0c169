// Stand-in for the device's AndroidKeyStore on the host (Robolectric has none): a JCA provider
// registered under the name "AndroidKeyStore" with a KeyStore and KeyGenerators for AES and
// HmacSHA256 that keep plain in-memory keys for the life of the class loader. It gives no hardware
// protection; it exists only so that TokenVault, PinVault and DatabaseProtection run in tests.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    internal class Entry(val key: Key, val created: Date)

    internal val entries = LinkedHashMap<String, Entry>()

    /**
     * Registers the stand-in provider. A provider of that name left by another class loader (another
     * Robolectric sandbox) is replaced; calling it again in the same one keeps the keys.
     */
    @JvmStatic
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Forgets every key, as a device does when the app's keys are lost. */
    @JvmStatic
    fun clear() = synchronized(entries) { entries.clear() }

    /** The aliases that hold a key now. */
    @JvmStatic
    fun aliases(): Set<String> = synchronized(entries) { entries.keys.toSet() }

    internal class StandInProvider : Provider(NAME, "1.0", "Host stand-in for the Android Keystore") {
        init {
            putService(Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null))
            listOf("AES", "HmacSHA256").forEach { algorithm ->
                putService(object : Service(this, "KeyGenerator", algorithm, StandInKeyGenerator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = StandInKeyGenerator(algorithm)
                })
            }
        }
    }
}

/** The key store view of the in-memory entries; it holds secret keys only, no certificates. */
class StandInKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(entries) { entries[alias]?.key }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = synchronized(entries) { entries[alias]?.created }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        synchronized(entries) { entries[alias] = AndroidKeyStoreStandIn.Entry(key, Date()) }
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not supported by the stand-in")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not supported by the stand-in")
    override fun engineDeleteEntry(alias: String) {
        synchronized(entries) { entries.remove(alias) }
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(AndroidKeyStoreStandIn.aliases())
    override fun engineContainsAlias(alias: String): Boolean = synchronized(entries) { alias in entries }
    override fun engineSize(): Int = synchronized(entries) { entries.size }
    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        // Like the device's keystore, it is loaded with no stream; its keys live in memory.
        require(stream == null) { "The stand-in keystore is loaded with a null stream" }
    }
}

/**
 * Generates a random secret key and stores it under the alias of the KeyGenParameterSpec it was
 * initialised with (read by reflection, so specs from any class loader work). AES keys default to
 * 128 bits as on a device, HMAC-SHA256 keys to 256.
 */
class StandInKeyGenerator(private val algorithm: String) : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = -1
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("The stand-in needs a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val type = params.javaClass
        alias = type.getMethod("getKeystoreAlias").invoke(params) as String
        size = type.getMethod("getKeySize").invoke(params) as Int
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("The stand-in needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val name = checkNotNull(alias) { "Not initialised" }
        val bits = if (size > 0) size else if (algorithm == "AES") 128 else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
        synchronized(AndroidKeyStoreStandIn.entries) {
            AndroidKeyStoreStandIn.entries[name] = AndroidKeyStoreStandIn.Entry(key, Date())
        }
        return key
    }
}
