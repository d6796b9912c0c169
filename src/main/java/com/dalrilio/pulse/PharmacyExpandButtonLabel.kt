package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label of a pharmacy's breakdown button. Reads the same expanded key as the toggle, so the
 * first text shows only on the expanded row.
 */
@Composable
fun RowScope.PharmacyExpandButtonLabel(point: PharmacyRow, expanded: String?) { Text(if (expanded == point.pharmacy_key) "Скрыть препараты" else "По препаратам", style = MaterialTheme.typography.labelMedium) }
