/*
 * Same handler as the non-Alt version: while not busy, it reports the latest selected period and
 * opens the pharmacy card.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PharmacyLatestPeriodSelectAlt(private val point: PharmacyRow, private val busyState: MutableState<Boolean>, private val scroll: LazyListState, private val filtersState: MutableState<PharmacyBrowseFilters>, private val overviewState: State<List<OverviewRow>>, private val periodState: State<(Int, Int) -> Unit>) : () -> Unit {
    override fun invoke() {
        if (!busyState.value) {
            // Runs before the period callback and the card change.
            rememberPosition(scroll, filtersState)
            // Characters 5–6 of the chosen month are parsed, so "03" becomes 2. Without a match,
            // the largest value in months is used.
            val latest = overviewState.value.filter { filtersState.value.periods.contains(it.month) }.maxByOrNull { it.month }?.month
            // Zero-based month taken from the latest selected period
            val month = latest?.substring(5, 7)?.toInt()?.minus(1) ?: filtersState.value.months.max()
            periodState.value(month, filtersState.value.year)
            // The card is copied onto the filters as they stand after the period callback has run.
            filtersState.value = filtersState.value.copy(card = point.pharmacy_key)
        }
    }
}
