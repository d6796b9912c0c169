/*
 * One pharmacy_facts row: monthly quantity and amount for a dimension_id, with nullable comparison
 * values.
 */
package com.dalrilio.pulse

data class PharmacyFactRow(
    val dimension_id: Long, val month: String, val quantity: Long, val amount: Long,
    val quantity_mom: Long?, val amount_mom: Long?, val quantity_yoy: Long?, val amount_yoy: Long?,
    val period_end: String, val mom_end: String, val yoy_end: String
)
