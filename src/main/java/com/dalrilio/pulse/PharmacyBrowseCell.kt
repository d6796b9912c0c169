/*
 * One pharmacy's quantity and amount totals with month-over-month values; active means either
 * total is nonzero.
 */
package com.dalrilio.pulse

data class PharmacyBrowseCell(
    val pharmacy_key: String,
    val sku: String?,
    val month: String,
    val quantity: Long,
    val amount: Long,
    val quantity_mom: Long?,
    val amount_mom: Long?,
    val period_end: String,
) {
    val active get() = quantity != 0L || amount != 0L
}
