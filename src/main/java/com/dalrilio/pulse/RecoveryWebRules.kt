/*
 * Checks URLs for a web recovery flow: page accepts only HTTPS URLs on a fixed host list, state
 * also pins one host, one path and a set of query values and returns the decoded state parameter,
 * and isCallback recognizes the app's own redirect URI.
 */
package com.dalrilio.pulse

import java.net.URI
import java.net.URLDecoder

object RecoveryWebRules {
    private val hosts = setOf("auth.portal.example", "passport.yandex.ru", "passport.yandex.com", "passport.yandex.by", "passport.yandex.kz", "passport.yandex.com.tr", "id.yandex.ru", "oauth.yandex.ru", "yandex.ru", "yandex.com")
    /**
     * Port -1 means no explicit port, so only the default port or 443 passes, and any parse
     * exception becomes false.
     */
    fun page(url: String) = runCatching { val uri = URI(url); url.length <= 16384 && uri.scheme == "https" && uri.rawUserInfo == null && uri.port in setOf(-1, 443) && uri.host in hosts }.getOrDefault(false)
    fun state(url: String): String {
        val uri = URI(url); require(page(url) && uri.host == "auth.portal.example" && uri.path == "/realms/portal-dev/protocol/openid-connect/auth")
        val pairs = uri.rawQuery.split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
        require(pairs.all { it.size == 2 })
        val params = pairs.associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
        // Matching sizes rejects repeated decoded keys, which associate would otherwise collapse
        // to the last value.
        require(params.size == pairs.size && params["max_age"] == "0" && params["client_id"] == "YOUR_CLIENT_ID" && params["redirect_uri"] == OidcRules.CALLBACK && params["code_challenge_method"] == "" && params[""] == "yandex-pilot")
        return requireNotNull(params["state"]).also { require(it.isNotEmpty()) }
    }
    fun isCallback(url: String) = runCatching { val uri = URI(url); uri.scheme == "com.dalrilio.pulse" && uri.rawAuthority == "oauth" && uri.rawPath == "/callback" }.getOrDefault(false)
}
