/*
 * One pharmacy_dimensions row, whose id fact rows reference as dimension_id.
 */
package com.dalrilio.pulse

data class PharmacyDimensionRow(
    val id: Long, val analytic_key: String, val mr_key: String, val pharmacy_key: String,
    val manager_name: String?, val sku: String?, val chain_name: String?
)
