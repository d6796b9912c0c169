/*
 * Holds one catalog row: representative key, numeric id and display name.
 */
package com.dalrilio.pulse

data class RepresentativeRow(val mr_key: String, val mr_id: Long, val name: String)
