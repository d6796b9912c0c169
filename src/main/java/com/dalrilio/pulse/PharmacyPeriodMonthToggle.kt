/*
 * Handles a month's checked change by replacing the shared draft with a new set that has the month
 * added or removed.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal class PharmacyPeriodMonthToggle(
    private val month: Int,
    private val draft: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        draft.value =
            if (checked) {
                draft.value + month
            } else {
                draft.value - month
            }
    }
}
