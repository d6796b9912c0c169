package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PharmacyExpandButtonLabel(private val point: PharmacyRow, private val expandedState: MutableState<String?>) : @Composable RowScope.() -> Unit {
    /**
     * Reads the same expandedState as the toggle, so the first text shows only on the expanded
     * row.
     */
    @Composable
    override fun RowScope.invoke() { Text(if (expandedState.value == point.pharmacy_key) "Скрыть препараты" else "По препаратам", style = MaterialTheme.typography.labelMedium) }
}
