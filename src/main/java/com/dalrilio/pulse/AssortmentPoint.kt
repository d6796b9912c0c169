/*
 * Row from assortmentQuery: embedded pharmacy columns plus totals; mom values may be NULL.
 */
package com.dalrilio.pulse

import androidx.room.Embedded

data class AssortmentPoint(
    @Embedded val point: PharmacyRow, val quantity: Long, val amount: Long,
    val quantity_mom: Long?, val amount_mom: Long?, val period_end: String,
)
