/*
 * Pairs an old and a new key for one mrId and person.
 */
package com.dalrilio.pulse

data class RepresentativeAlias(
    val mrId: Long,
    val person: String,
    val oldKey: String,
    val newKey: String,
)
