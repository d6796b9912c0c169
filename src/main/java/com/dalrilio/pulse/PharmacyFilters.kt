/*
 * Holds the pharmacy list filters; defaults mean no search, no territories and no card.
 */
package com.dalrilio.pulse

data class PharmacyFilters(
    val search: String = "",
    val territories: Set<String> = emptySet(),
    val card: String? = null,
    val ascending: Boolean = false,
)
