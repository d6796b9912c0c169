package com.dalrilio.pulse

/**
 * One pharmacy of a representative's list.
 */
data class PharmacyRow(
    val mr_key: String,
    val pharmacy_key: String,
    val name: String?,
    val address: String?,
    val region: String?,
    val region_level_1: String?,
    val region_level_2: String?,
    val district: String?,
    val chains: String,
    val search_text: String,
)
