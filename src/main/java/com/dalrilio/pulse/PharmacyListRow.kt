/*
 * Pairs a pharmacy row with non-null annual quantity and amount and nullable monthly figures.
 */
package com.dalrilio.pulse

data class PharmacyListRow(
    val point: PharmacyRow,
    val annual_quantity: Long,
    val annual_amount: Long,
    val month_quantity: Long?,
    val month_amount: Long?,
    val month_quantity_mom: Long?,
    val month_amount_mom: Long?,
)
