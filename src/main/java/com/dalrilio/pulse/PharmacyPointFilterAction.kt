/*
 * A no-argument function object that replaces the filters' search text with this point's pharmacy
 * key and keeps every other filter field.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal class PharmacyPointFilterAction(
    private val point: PharmacyRow,
    private val filtersState: MutableState<PharmacyFilters>,
) : () -> Unit {
    override fun invoke() {
        filtersState.value = filtersState.value.copy(
            search = point.pharmacy_key,
        )
    }
}
