/*
 * Immutable value bundling user id, username, scope revision, access token and offline flag.
 */
package com.dalrilio.pulse

data class PulseSession(val userId: Long, val username: String, val scopeRevision: String, val accessToken: String, val offline: Boolean)
