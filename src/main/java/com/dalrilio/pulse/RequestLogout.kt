/*
 * Sends the stored refresh token to the logout path with the stored access token.
 */
package com.dalrilio.pulse

import org.json.JSONObject

suspend fun requestLogout(api: AuthApi, stored: JSONObject): JSONObject =
    api.request("/v1/auth/logout", JSONObject().put("refresh_token", stored.getString("refresh_token")), stored.getString("access_token"))
