package com.dalrilio.pulse

import java.net.URI
import java.net.URLDecoder

object RecoveryWebRules {
    private val hosts = setOf("auth.portal.example", "passport.yandex.ru", "passport.yandex.com", "passport.yandex.by", "passport.yandex.kz", "passport.yandex.com.tr", "id.yandex.ru", "oauth.yandex.ru", "yandex.ru", "yandex.com")
    fun page(url: String) = runCatching { val x = URI(url); url.length <= 16384 && x.scheme == "https" && x.rawUserInfo == null && x.port in setOf(-1, 443) && x.host in hosts }.getOrDefault(false)
    fun state(url: String): String {
        val x = URI(url); require(page(url) && x.host == "auth.portal.example" && x.path == "/realms/portal-dev/protocol/openid-connect/auth")
        val pairs = x.rawQuery.split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
        require(pairs.all { it.size == 2 })
        val q = pairs.associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
        require(q.size == pairs.size && q["max_age"] == "0" && q["client_id"] == "YOUR_CLIENT_ID" && q["redirect_uri"] == "com.dalrilio.pulse://oauth/callback" && q["code_challenge_method"] == "" && q[""] == "yandex-pilot")
        return requireNotNull(q["state"]).also { require(it.isNotEmpty()) }
    }
    fun isCallback(url: String) = runCatching { val x = URI(url); x.scheme == "com.dalrilio.pulse" && x.rawAuthority == "oauth" && x.rawPath == "/callback" }.getOrDefault(false)
}
