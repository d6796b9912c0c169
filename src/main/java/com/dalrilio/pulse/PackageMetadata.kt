/*
 * Immutable record of one package's identifiers, revisions and counts; the pharmacy, dimension and
 * fact counts default to zero.
 */
package com.dalrilio.pulse

data class PackageMetadata(
    val id: Int,
    val user_id: Long,
    val scope_revision: String,
    val source_revision: Long,
    val sales_as_of: String,
    val row_count: Int,
    val representative_count: Int,
    val pharmacy_count: Int = 0,
    val dimension_count: Int = 0,
    val fact_count: Int = 0,
)
