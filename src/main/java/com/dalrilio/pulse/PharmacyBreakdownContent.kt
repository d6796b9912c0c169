/*
 * Wraps the breakdown rows and the rubles flag in state so that a composable lambda draws their
 * current values.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PharmacyBreakdownContent(private val breakdownState: MutableState<List<AssortmentBreakdown>>, private val activeRublesState: State<Boolean>) : @Composable () -> Unit {
    /**
     * Both states are read inside invoke, so Compose recomposes this content when either one
     * changes.
     */
    @Composable
    override fun invoke() = PharmacyBreakdownRows(breakdownState.value, activeRublesState.value)
}
