/*
 * Gathers all keys of one mrId and person under a storageKey.
 */
package com.dalrilio.pulse

data class RepresentativeAliasGroup(
    val mrId: Long,
    val person: String,
    val storageKey: String,
    val keys: Set<String>,
)
