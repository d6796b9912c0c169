/*
 * Holds monthly table text: rows pair a string key with cell strings, plus a totals row.
 */
package com.dalrilio.pulse

data class PharmacyMonthlyTableData(
    val rows: List<Pair<String, List<String>>>,
    val totals: List<String>,
)
