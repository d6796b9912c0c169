/*
 * Holds one overview_month row per mr_key and month. The field names match the columns, so Room
 * can map SELECT * onto them. The nullable mom and yoy measures allow a month that has no
 * comparison figure.
 */
package com.dalrilio.pulse

data class OverviewRow(
    val mr_key: String,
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
) {
    // The fields after period_end are appended without labels.
    override fun toString(): String =
        "OverviewRow(mr_key=" + mr_key + ", month=" + month + ", quantity=" + quantity + ", amount=" + amount +
            ", quantity_mom=" + quantity_mom + ", amount_mom=" + amount_mom + ", quantity_yoy=" + quantity_yoy +
            ", amount_yoy=" + amount_yoy + ", period_end=" + period_end + "" + mom_end + "" + yoy_end + ")"
}
