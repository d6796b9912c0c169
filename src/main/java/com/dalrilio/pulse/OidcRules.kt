/*
 * Checks OAuth redirect and authorization URLs against fixed client settings. Both checks parse
 * the query with parameters, which rejects malformed pairs and repeated keys. callback throws on
 * any rule break and returns the code, or null for an error reply. authorization compares the
 * whole parameter map and turns every exception into false.
 */
package com.dalrilio.pulse

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

object OidcRules {
    const val CLIENT = "pulse-mobile"
    const val CALLBACK = "com.dalrilio.pulse://oauth/callback"
    const val ISSUER = "https://auth.vendor.example/realms/portal-dev"

    /**
     * Splits on '&', then on the first '=', and decodes both sides. A pair without '=', an empty
     * key or a repeated key throws, so "a=1&a=2" fails, while empty input gives an empty map.
     */
    private fun parameters(raw: String): Map<String, String> {
        require(raw.length <= 8_192)
        if (raw.isEmpty()) return emptyMap()
        val values = LinkedHashMap<String, String>()
        for (item in raw.split('&')) {
            val parts = item.split('=', limit = 2)
            require(parts.size == 2)
            val key = URLDecoder.decode(parts[0], "UTF-8")
            require(key.isNotEmpty() && key !in values)
            values[key] = URLDecoder.decode(parts[1], "UTF-8")
        }
        return values
    }

    /**
     * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
     * differ.
     */
    fun equal(a: String, b: String) =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    fun callback(url: String, state: String): String? {
        require(url.length <= 8_192)
        val uri = URI(url)
        require(
            uri.scheme == "com.dalrilio.pulse" &&
                uri.rawAuthority == "oauth" &&
                uri.rawPath == "/callback" &&
                uri.rawFragment == null,
        )
        val values = parameters(uri.rawQuery.orEmpty())
        require(values.keys.all {
            it in setOf("state", "code", "error", "error_description", "session_state", "")
        })
        // A missing state reads as empty and an empty expected state is refused, so both sides
        // must be present and equal.
        require(equal(values["state"].orEmpty(), state) && state.isNotEmpty())
        require(values[""] == null || values[""] == ISSUER)
        require(!values.containsKey("code") || !values.containsKey("error"))
        // An error reply returns null here, but only after the check above has refused a code
        // arriving alongside it.
        if (values.containsKey("error")) return null
        return values["code"]?.takeIf { it.isNotEmpty() && it.length <= 4_096 }
            ?: error("Missing code")
    }

    fun authorization(
        url: String,
        state: String,
        nonce: String,
        challenge: String,
        forceReauth: Boolean = false,
    ): Boolean =
        try {
            val uri = URI(url)
            val values = parameters(uri.rawQuery.orEmpty())
            val expected = mapOf(
                "client_id" to CLIENT,
                "redirect_uri" to CALLBACK,
                "response_type" to "code",
                "scope" to "openid",
                "state" to state,
                "nonce" to nonce,
                "code_challenge" to challenge,
                "code_challenge_method" to "",
                "" to "yandex-pilot",
            ) + if (forceReauth) mapOf("max_age" to "0") else emptyMap()
            // Exact map equality means any extra, missing or changed parameter yields false,
            // including max_age when forceReauth differs.
            uri.scheme == "https" &&
                uri.rawAuthority == "auth.vendor.example" &&
                uri.rawPath == "/realms/portal-dev/protocol/openid-connect/auth" &&
                uri.rawFragment == null && values == expected
        } catch (e: Exception) {
            false
        }
}
