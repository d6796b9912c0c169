// Stand-in for the company's API server: the HTTPS endpoints the app calls, served on 127.0.0.1.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PulseApiStub {
    private val sales = SalesData(JSONObject(resource("stub-sales.json").reader().readText()))
    private val users = User.list(JSONArray(resource("stub-users.json").reader().readText()))
    private val accounts = Accounts(users) { user -> synchronized(sales) { sales.scopeRevision(user.mrIds) } }
    private val packages = HashMap<String, BuiltPackage>()
    private val served = HashMap<Long, MutableList<BuiltPackage>>() // per user, oldest first
    private var release: AppRelease? = null
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Whether GET /v1/app/update offers the newer build. */
    @Volatile var updateAvailable: Boolean = false
    /** Serves APK bytes that differ from the offer's SHA-256. */
    @Volatile var tamperApk: Boolean = false

    val baseUrl: String
        get() = "https://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Binds https://127.0.0.1:[port] (0 picks a free port) and starts serving. */
    fun start(port: Int = 0): PulseApiStub {
        check(server == null) { "already started" }
        release = AppRelease.build(keyStore("stub-apk-signing.p12"), "apk-signer", PASSWORD.toCharArray())
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore("stub-server.p12"), PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "api-stand-in").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange -> handle(exchange) }
        https.executor = pool
        https.start()
        server = https
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** New sales arrive: the next manifest names a new package. */
    fun publishNewData() {
        synchronized(sales) { sales.publishNewData() }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val auth = exchange.requestHeaders.getFirst("Authorization")
            val route = "${exchange.requestMethod} $path"
            when {
                route == "POST /v1/auth/login" -> json(exchange, accounts.login(body(exchange)))
                route == "POST /v1/auth/refresh" -> json(exchange, accounts.refresh(body(exchange)))
                route == "POST /v1/auth/logout" -> json(exchange, accounts.logout(auth, body(exchange)))
                route == "GET /v1/access" -> json(exchange, accounts.access(auth))
                route == "GET /v1/auth/oidc/config" -> json(exchange, JSONObject().put("enabled", true))
                route == "POST /v1/auth/oidc/begin" -> json(exchange, accounts.oidcBegin(body(exchange)))
                route == "POST /v1/auth/oidc/cancel" -> json(exchange, accounts.oidcCancel(body(exchange)))
                route == "POST /v1/auth/oidc/prepare" -> json(exchange, accounts.oidcPrepare(body(exchange)))
                route == "POST /v1/auth/oidc/activate" -> json(exchange, accounts.oidcActivate(body(exchange)))
                route == "GET /v1/sync/manifest" -> json(exchange, manifest(accounts.session(auth).user))
                route.startsWith("GET /v1/sync/packages/") -> {
                    val user = accounts.session(auth).user
                    val found = synchronized(sales) { packages[path.removePrefix("/v1/sync/packages/")] }
                    if (found == null || found.userId != user.id) throw ApiError(404, "package_unavailable")
                    bytes(exchange, "application/octet-stream", found.bytes)
                }
                route == "GET /v1/app/update" -> {
                    accounts.session(auth)
                    val query = query(exchange)
                    val version = query["version_code"]?.toLongOrNull() ?: throw ApiError(400, "invalid_request")
                    val offer = checkNotNull(release)
                    json(exchange, if (updateAvailable && query["application_id"] == AppRelease.APPLICATION_ID &&
                        version < AppRelease.VERSION_CODE) offer.offer() else JSONObject().put("available", false))
                }
                route.startsWith("GET /v1/app/apks/") -> {
                    accounts.session(auth)
                    val offer = checkNotNull(release)
                    if (!updateAvailable || path.removePrefix("/v1/app/apks/") != offer.sha256) throw ApiError(404, "package_unavailable")
                    val body = if (tamperApk) offer.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0x5a).toByte() }
                    else offer.bytes
                    bytes(exchange, "application/vnd.android.package-archive", body)
                }
                else -> throw ApiError(404, "not_found")
            }
        } catch (error: ApiError) {
            send(exchange, error.status, "application/json; charset=utf-8",
                JSONObject().put("code", error.code).put("action", error.action).toString().toByteArray())
        } catch (error: Exception) {
            System.err.println("api stand-in: ${exchange.requestMethod} ${exchange.requestURI.rawPath}: $error")
            runCatching {
                send(exchange, 500, "application/json; charset=utf-8",
                    JSONObject().put("code", "unavailable").put("action", "none").toString().toByteArray())
            }
        } finally {
            exchange.close()
        }
    }

    /** Builds the user's package from the current data; the answer also names up to three earlier packages. */
    private fun manifest(user: User): JSONObject = synchronized(sales) {
        val built = sales.build(user.id, user.mrIds)
        val known = packages.getOrPut(built.id) { built }
        val history = served.getOrPut(user.id) { mutableListOf() }
        history.removeAll { it.id == known.id }
        val baselines = JSONArray()
        history.asReversed().take(3).forEach {
            baselines.put(JSONObject().put("package_id", it.id).put("content_id", it.contentId)
                .put("changed", it.contentId != known.contentId))
        }
        history += known
        JSONObject(known.manifest.toString()).put("data_notice", JSONObject()
            .put("version", 1)
            .put("content_id", known.contentId)
            .put("lineage_id", sha256Hex("sales:${user.id}:${sales.scopeRevision(user.mrIds)}".toByteArray()))
            .put("baselines", baselines))
    }

    private fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readNBytes(65_537).toString(Charsets.UTF_8)
        if (text.length > 65_536) throw ApiError(413, "invalid_request")
        return try { JSONObject(text) } catch (_: JSONException) { throw ApiError(400, "invalid_request") }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    private fun json(exchange: HttpExchange, value: JSONObject) =
        send(exchange, 200, "application/json; charset=utf-8", value.toString().toByteArray())

    private fun bytes(exchange: HttpExchange, type: String, value: ByteArray) = send(exchange, 200, type, value)

    private fun send(exchange: HttpExchange, status: Int, type: String, value: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, value.size.toLong())
        exchange.responseBody.use { it.write(value) }
    }

    companion object {
        /** Password of the stand-in's PKCS12 stores: stub-server.p12, stub-trust.p12, stub-apk-signing.p12. */
        const val PASSWORD = "changeit"

        private fun resource(name: String): InputStream =
            checkNotNull(PulseApiStub::class.java.getResourceAsStream("/$name")) { "missing test resource $name" }

        internal fun keyStore(name: String): KeyStore =
            KeyStore.getInstance("PKCS12").apply { resource(name).use { load(it, PASSWORD.toCharArray()) } }

        /** Serves on the port given as the first argument until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = PulseApiStub().start(args[0].toInt())
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("API stand-in at ${stub.baseUrl}")
            CountDownLatch(1).await()
        }
    }
}
