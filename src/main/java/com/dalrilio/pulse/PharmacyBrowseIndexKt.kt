@file:JvmName("PharmacyBrowseIndexKt")

package com.dalrilio.pulse

import androidx.sqlite.db.SimpleSQLiteQuery

/**
 * Covers every month of the year, plus latestMonth even when outside it. A month-over-month column
 * is null when any row in its group lacks that value.
 */
fun pharmacyBrowseCellsQuery(mr: String, year: Int, latestMonth: String) = SimpleSQLiteQuery(
    """
    SELECT d.pharmacy_key,d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,
        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,
        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom,MIN(f.period_end) period_end
    FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
    WHERE d.mr_key=? AND d.pharmacy_key LIKE 'P:%' AND ((f.month>=? AND f.month<?) OR f.month=?)
    GROUP BY d.pharmacy_key,d.sku,f.month""",
    arrayOf(mr, "%04d-01-01".format(year), "%04d-01-01".format(year + 1), latestMonth),
)
