/*
 * One month's sales quantity and amount, with nullable mom and yoy figures and their period ends.
 */
package com.dalrilio.pulse

data class MonthSales(
    val month: String,
    val quantity: Long,
    val amount: Long,
    val quantity_mom: Long?,
    val amount_mom: Long?,
    val quantity_yoy: Long?,
    val amount_yoy: Long?,
    val period_end: String,
    val mom_end: String,
    val yoy_end: String,
)
