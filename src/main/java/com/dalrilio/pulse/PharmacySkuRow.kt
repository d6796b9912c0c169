/*
 * Renders one SKU line of a lazy checkbox list. Its checked state is shared with other rows
 * through an all-selected flag and a draft set of SKU strings. Taps on the whole row go to a
 * PharmacySkuToggle built from those same states. The text under the SKU comes from the optional
 * detail function, or else from a default summary.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class PharmacySkuRow(
    private val items: List<AssortmentSku>,
    private val options: List<String>,
    private val allState: MutableState<Boolean>,
    private val draftState: MutableState<Set<String>>,
    private val detail: ((AssortmentSku) -> String)?,
    private val rubles: Boolean,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val sku = items[index]
        // Checked when everything is selected or this SKU is in the draft selection.
        val checked = allState.value || sku.sku in draftState.value
        // Rebuilt only when options or this SKU change. For the same keys, the items list and both
        // states captured at first build are kept.
        val toggle = remember(options, sku) {
            PharmacySkuToggle(items, sku, allState, draftState)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = toggle,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null callback leaves taps to the row's toggleable, so one tap toggles once and
            // the checkbox only shows the state.
            Checkbox(checked = checked, onCheckedChange = null)
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(text = sku.sku, style = MaterialTheme.typography.bodyMedium)
                // Without a detail function, shows the pharmacy count and either amount or
                // quantity, chosen by rubles and passed with that flag to measureWithUnit.
                Text(
                    text = detail?.invoke(sku)
                        ?: "${sku.pharmacy_count} аптек · ${measureWithUnit(if (rubles) sku.amount else sku.quantity, rubles)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
