package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Lays out the wide, compact or stacked pharmacy filter controls, choosing the arrangement from the
// available width and, for the unit switch, the font scale.
private fun BoxWithConstraintsScope.compactPharmacyControlsContent(
    wideControls: Boolean,
    compactControls: Boolean,
    openSourceFilter: () -> Unit,
    filters: PharmacyBrowseFilters,
    openSkuFilter: () -> Unit,
    skuRows: String,
    openTerritoryFilter: () -> Unit,
    territoryEnabled: Boolean,
    openSort: () -> Unit,
    showMikz: Boolean,
    onUnitChange: (Boolean) -> Unit,
    showClear: Boolean,
    onSearchChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    mode: String,
    statusCount: String,
    lastSync: String?,
    clearBrowseFilters: () -> Unit,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so every width threshold below uses
    // the space given to these controls, not the screen width.
    val controlWidth = maxWidth
    // The two-row compact layout needs at least 320dp; narrower screens fall back to the stacked one.
    val canUseTerritoryLabel = compactControls && controlWidth >= 320.dp
    // Each control is a composable lambda that takes its Modifier, so every layout can supply its
    // own weight while the button contents stay the same.
    val sourceButton = @Composable { modifier: Modifier ->
        sourceFilterButton(openSourceFilter, filters, modifier)
    }
    val compactSkuButton = @Composable { modifier: Modifier ->
        skuFilterButton(openSkuFilter, skuRows, modifier)
    }
    val compactTerritoryButton = @Composable { modifier: Modifier ->
        territoryFilterButton(
            onClick = openTerritoryFilter,
            enabled = territoryEnabled,
            compactLabel = canUseTerritoryLabel,
            controlWidth = controlWidth,
            filters = filters,
            modifier = modifier,
        )
    }
    val compactSortButton = @Composable { modifier: Modifier ->
        sortFilterButton(openSort, filters, modifier)
    }
    // The wide layout takes precedence over the compact check, so canUseTerritoryLabel only
    // decides between the two-row compact layout and the stacked fallback.
    if (wideControls) {
        Column(
            modifier = Modifier.testTag("pharmacy-wide-controls"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Аптеки",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                UnitSegment(
                    showMikz = showMikz,
                    onUnitChange = onUnitChange,
                    modifier = Modifier.width(204.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weights total 5.4, so after the 6dp gaps the source and SKU buttons each get
                // about 20% of the row, territory and sort about 18.5%, and search about 22%.
                sourceButton(Modifier.weight(1.1f))
                compactSkuButton(Modifier.weight(1.1f))
                compactTerritoryButton(Modifier.weight(1f))
                compactSortButton(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .weight(1.2f)
                        .semantics { searchSemantics() },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Here the clear action only resets the search text; the compact and stacked
                    // layouts pass clearBrowseFilters, which resets all browse filters.
                    CompactSearch(
                        value = filters.search,
                        onValueChange = onSearchChange,
                        label = "Название, адрес или сеть",
                        onClear = remember(onSearchChange) { { clearSearch(onSearchChange) } },
                        onSearch = onSearch,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "$mode · $statusCount",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // When lastSync is null no timestamp is shown, and the weighted status text fills
                // the row.
                lastSync?.let {
                    Text(it, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    } else if (canUseTerritoryLabel) {
        Column(
            modifier = Modifier.testTag("pharmacy-compact-controls"),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A width under 420dp or a font scale above 1.3 selects the 112dp compact unit
                // switch instead of the 168dp one. For example, 400dp at scale 1.0 is compact, and
                // 480dp at scale 1.5 is also compact.
                val compactUnit = controlWidth < 420.dp ||
                    LocalDensity.current.fontScale > 1.3f
                UnitSegment(
                    showMikz,
                    onUnitChange,
                    Modifier.width(if (compactUnit) 112.dp else 168.dp),
                    compact = compactUnit,
                )
                sourceButton(Modifier.weight(1f))
                compactSkuButton(Modifier.weight(1f))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                compactTerritoryButton(Modifier.weight(1f))
                compactSortButton(Modifier.weight(1f))
                // With showClear the search field takes this slot and the status text moves below
                // the row. Otherwise the status column and a reset icon appear here, so a reset
                // control is always reachable.
                if (showClear) {
                    CompactSearch(
                        value = filters.search,
                        onValueChange = onSearchChange,
                        label = "Название, адрес или сеть",
                        modifier = Modifier.weight(1.6f),
                        onClear = clearBrowseFilters,
                        onSearch = onSearch,
                    )
                } else {
                    Column(
                        modifier = Modifier.weight(1.4f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // listOfNotNull drops a null lastSync, so no "null" text appears. For
                        // example, mode "A" with no sync time gives just "A".
                        Text(
                            text = listOfNotNull(mode, lastSync).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        Text(
                            text = statusCount,
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
                if (!showClear) {
                    IconButton(
                        onClick = clearBrowseFilters,
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Сбросить фильтры")
                    }
                }
            }
            if (showClear) {
                // This combines all three parts into one line; with mode "A", lastSync "B" and
                // statusCount "C" it reads "A · B · C". If it wraps past two lines it is
                // ellipsized.
                Text(
                    text = listOfNotNull(mode, lastSync, statusCount).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // In the stacked layout the unit switch is part of the heading, not a separate control
            // in the filter rows.
            ScreenHeading("Аптеки", showMikz, onUnitChange)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stacked buttons use heightIn(min = 48.dp) to keep the 48dp minimum touch target
                // even when their labels are short.
                OutlinedButton(
                    onClick = openSourceFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics { skuButtonSemantics() },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { skuFilterLabel(filters) }
                OutlinedButton(
                    onClick = openSkuFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-sku-filter")
                        .semantics { skuFilterSemantics() },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { skuLabel(skuRows) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = openTerritoryFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-territory-filter"),
                    enabled = territoryEnabled,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { territoryLabel(filters) }
                TextButton(
                    onClick = openSort,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-sort"),
                    contentPadding = PaddingValues(0.dp),
                ) { sortLabel(filters) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = mode,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = statusCount,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                lastSync?.let {
                    Text(it, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                }
                // Unlike the compact layout, the stacked layout always shows the reset icon,
                // whether or not showClear is set.
                IconButton(
                    onClick = clearBrowseFilters,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Сбросить фильтры")
                }
            }
            // The search field appears below the filter rows only when showClear is set, so narrow
            // screens without it show no search input.
            if (showClear) {
                CompactSearch(
                    value = filters.search,
                    onValueChange = onSearchChange,
                    label = "Название, адрес или сеть",
                    onClear = clearBrowseFilters,
                    onSearch = onSearch,
                )
            }
        }
    }
}
