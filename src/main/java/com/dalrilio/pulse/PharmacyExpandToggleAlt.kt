/*
 * Click handler that toggles one pharmacy row between expanded and collapsed.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

class PharmacyExpandToggleAlt(private val point: PharmacyRow, private val expandedState: MutableState<String?>) : () -> Unit {
    /**
     * Stores this row's key, or null if it was already the expanded one.
     */
    override fun invoke() { expandedState.value = if (expandedState.value == point.pharmacy_key) null else point.pharmacy_key }
}
