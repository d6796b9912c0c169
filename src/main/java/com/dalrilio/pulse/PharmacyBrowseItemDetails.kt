/*
 * Renders the details of one pharmacy inside a browse list item. On the left is a weighted column
 * with the name, territory, address and chain text, each with a fallback when missing, plus the
 * item's figure and an optional breakdown. On the right is a favorite star button. Callers own all
 * state: this code only reads the flags and forwards clicks through onExpand and onToggleFavorite.
 * A single shared expanded key decides which row shows its breakdown.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PharmacyBrowseItemDetails(
    row: PharmacyRow,
    item: AssortmentPoint,
    rubles: Boolean,
    breakdownSkus: Set<String>,
    expanded: String?,
    busy: Boolean,
    breakdown: List<AssortmentBreakdown>,
    changing: Boolean,
    favoriteKeys: List<String>,
    onExpand: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The text column takes weight 1f, so the star button keeps its natural width and the column
    // fills whatever width remains.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp, top = 12.dp, end = 0.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(space = 3.dp), horizontalAlignment = Alignment.Start) {
            Text(text = row.name ?: "Название не указано", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            Text(text = row.territoryLabel(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(text = row.address ?: "Адрес не указан", style = MaterialTheme.typography.bodySmall)
            // A blank chains value, such as "" or "  ", becomes "Сеть не определена". Any
            // non-blank value is printed unchanged.
            Text(text = row.chains.takeIf { it.isBlank() }?.let { "Сеть не определена" } ?: row.chains, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(modifier = Modifier
                .fillMaxWidth(fraction = 1f)
                .padding(bottom = 0.dp, top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Rubles mode shows the amount, otherwise the quantity
                Text(text = (if (rubles) item.amount else item.quantity).measureWithUnit(rubles), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            // With zero or one SKU no button appears, so the breakdown cannot be opened from here.
            // While busy is true the button stays visible but disabled.
            if (breakdownSkus.size > 1) {
                TextButton(onClick = onExpand, enabled = !busy, modifier = Modifier.testTag("pharmacy-breakdown"), contentPadding = PaddingValues(all = 0.dp)) {
                    PharmacyExpandButtonLabel(row, expanded)
                }
            }
            // A null expanded matches no row. Otherwise only the row whose pharmacy_key equals it
            // renders the breakdown.
            if (expanded == row.pharmacy_key) {
                PharmacyBreakdownRows(breakdown = breakdown, rubles = rubles)
            }
        }
        // The button stays disabled while a change is in progress, so a second toggle cannot
        // start before the first ends.
        IconButton(onClick = onToggleFavorite, enabled = !changing, modifier = Modifier.testTag("pharmacy-favorite")) {
            // The favorite state is recomputed on each composition from favoriteKeys, so the star
            // follows the caller's list rather than any local state.
            val isFav = favoriteKeys.contains(row.pharmacy_key)
            FavoriteStar(isFav, if (isFav) "Убрать из избранного" else "В избранное")
        }
    }
}
