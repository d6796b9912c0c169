package com.dalrilio.pulse

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Content of one pharmacy list item: draws item as a compact row or as a full card. The values
 * are the screen's shared state, read on each run; the actions go back to the screen.
 */
@Composable
fun LazyItemScope.PharmacyBrowseItem(
    item: AssortmentPoint,
    activeCompactControls: Boolean,
    activeWideList: Boolean,
    activeTwoPanes: Boolean,
    filters: PharmacyBrowseFilters,
    activeRubles: Boolean,
    favoriteKeys: List<String>,
    changing: Boolean,
    busy: Boolean,
    breakdownSkus: Set<String>,
    expanded: String?,
    breakdown: List<AssortmentBreakdown>,
    onSelect: () -> Unit,
    onToggleFavorite: () -> Unit,
    onExpand: () -> Unit,
) {
    val row = item.point
    // A row counts as selected only in two-pane mode and only when the filters' card key
    // equals this pharmacy's key.
    val selected = activeTwoPanes && filters.card == row.pharmacy_key
    if (activeCompactControls) {
        // In ruble mode the amount is shown instead of the quantity, and the same flag is
        // passed to measureWithUnit.
        val valueText = measureWithUnit(if (activeRubles) item.amount else item.quantity, activeRubles)
        val isFavourite = favoriteKeys.contains(row.pharmacy_key)
        // This is false while a favorite change is in progress.
        val favoriteEnabled = !changing
        // The breakdown can only be expanded when there is more than one SKU.
        val expandBreakdown = if (breakdownSkus.size > 1) onExpand else null
        // Only one row can be expanded at a time, because expanded holds a single pharmacy key.
        // Controls are disabled while busy.
        CompactPharmacyItem(
            row,
            selected,
            valueText,
            isFavourite,
            favoriteEnabled,
            onSelect,
            onToggleFavorite,
            expandBreakdown,
            expanded == row.pharmacy_key,
            !busy,
            { PharmacyBreakdownRows(breakdown, activeRubles) },
            activeWideList,
        )
    } else {
        val modifier = Modifier.fillMaxWidth().testTag("pharmacy-item")
        // A selected card gets a 1.dp primary border with 14.dp rounded corners. Other
        // cards keep the plain full-width modifier.
        val cardModifier = if (selected) {
            modifier.border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp))
        } else {
            modifier
        }
        // A selected card also uses surfaceVariant as its container color instead of
        // surface.
        val containerColor = if (selected) {
            MaterialTheme.colorScheme.surfaceVariant
        } else {
            MaterialTheme.colorScheme.surface
        }
        Card(
            onSelect,
            cardModifier,
            colors = CardDefaults.cardColors(containerColor),
        ) {
            PharmacyBrowseItemDetails(
                row, item, activeRubles, breakdownSkus, expanded, busy, breakdown, changing, favoriteKeys, onExpand, onToggleFavorite,
            )
        }
    }
}
