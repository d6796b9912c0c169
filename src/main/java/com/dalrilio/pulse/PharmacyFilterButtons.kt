/*
 * Draws four filter and sort buttons for the pharmacy browse screen. Each one reads its label from
 * a PharmacyBrowseFilters value or a ready string, and sends every click to the caller's onClick.
 * None of them changes filter state, so the caller owns that state and recomposes the buttons with
 * new values. All four share a 48dp minimum height, and three of them carry test tags for UI
 * tests.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowDownWideNarrow
import com.composables.icons.lucide.ArrowUpNarrowWide
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MapPin

/**
 * The label comes straight from filters.periodLabel, so its wording is decided wherever that
 * property is built.
 */
@Composable
internal fun PeriodFilterButton(
    onClick: () -> Unit,
    filters: PharmacyBrowseFilters,
    modifier: Modifier
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics { contentDescription = "Выбрать месяцы" },
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // weight(1f) works because the button content is a RowScope. The text takes all the width
        // left after the 16dp chevron, so a long label wraps to two lines, then ends in an
        // ellipsis, and the chevron stays at the right edge.
        Text(
            text = filters.periodLabel,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // The null description keeps screen readers from reading the chevron on its own, since the
        // button's semantics already give the spoken label.
        Icon(
            imageVector = Lucide.ChevronDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * This button takes a ready label instead of the filters object, so the caller decides how
 * selected items are summarised.
 */
@Composable
internal fun SkuFilterButton(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag("pharmacy-sku-filter")
            .semantics { contentDescription = "Выбрать препараты" },
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Icon(
            imageVector = Lucide.ChevronDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * The enabled flag goes to TextButton, and while it is false onClick is not called. The width
 * parameter only decides whether the pin is shown.
 */
@Composable
internal fun TerritoryFilterButton(
    onClick: () -> Unit,
    enabled: Boolean,
    compact: Boolean,
    width: Dp,
    filters: PharmacyBrowseFilters,
    modifier: Modifier
) {
    TextButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag("pharmacy-territory-filter"),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 4.dp)
    ) {
        // The map pin is hidden on narrow compact layouts
        if (!compact || width >= 420.dp) {
            // With compact true, a width of 360dp hides the pin and 420dp shows it. When compact
            // is false, the pin always shows.
            Icon(Lucide.MapPin, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
        }
        // An empty territory set gives the "all" label. Three territories give "Территории • 3",
        // using the count rather than the names.
        Text(
            text = if (filters.territories.isEmpty()) "Все территории"
            else "Территории • ${filters.territories.size}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
internal fun SortButton(
    onClick: () -> Unit,
    filters: PharmacyBrowseFilters,
    modifier: Modifier
) {
    TextButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag("pharmacy-sort"),
        contentPadding = PaddingValues(0.dp)
    ) {
        Icon(
            imageVector = if (filters.ascending) {
                Lucide.ArrowUpNarrowWide
            } else {
                Lucide.ArrowDownWideNarrow
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        // The text is built from filters.ascending, the same flag the icon uses, so the arrow and
        // wording always match.
        Text(
            if (filters.ascending) "Сначала меньше" else "Сначала больше",
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2
        )
    }
}
