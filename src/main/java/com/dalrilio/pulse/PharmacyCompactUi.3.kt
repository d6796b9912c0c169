package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card content of a pharmacy item, laid out for a wide layout, a compact
// window and a narrow layout.
@Composable
internal fun ColumnScope.pharmacyItemCardContent(
    wideLayout: Boolean,
    price: String,
    row: PharmacyRow,
    showExtra: Boolean,
    onActionClick: () -> Unit,
    onBreakdownClick: (() -> Unit)?,
    actionEnabled: Boolean,
    breakdownEnabled: Boolean,
    secondaryActionEnabled: Boolean,
    extraContent: @Composable () -> Unit,
) {
    // wideLayout is checked before LocalCompactWindow, so a wide layout wins even inside a compact
    // window. Only one branch composes, so each card has at most one "pharmacy-breakdown" tag.
    if (wideLayout) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column gets whatever width the fixed-width items leave. With the
            // breakdown button that is 104 + 136 + 128 + 48 = 416dp, plus 4 gaps of 12dp and 24dp
            // padding, or 488dp in total. Without the button it is 280 + 36 + 24 = 340dp.
            Column(Modifier.weight(1f)) {
                Text(
                    row.name ?: "Название не указано",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    row.address ?: "Адрес не указан",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // ifBlank also replaces an empty or whitespace-only chain string. The fixed 104dp
            // width keeps the price and action columns aligned across cards.
            Text(
                row.chains.ifBlank { "Сеть не определена" },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(104.dp),
            )
            // A null callback removes the button entirely. breakdownEnabled only matters when a
            // callback is given.
            onBreakdownClick?.let {
                TextButton(
                    modifier = Modifier
                        .width(136.dp)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-breakdown"),
                    onClick = it,
                    enabled = breakdownEnabled,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { BreakdownButtonContent(showExtra) }
            }
            Text(
                price,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.width(128.dp),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                maxLines = 2,
            )
            // The 48dp size matches the breakdown button's minimum height, so both tap targets are
            // the same height.
            IconButton(
                modifier = Modifier.size(48.dp),
                enabled = actionEnabled,
                onClick = onActionClick,
            ) { ActionIcon(secondaryActionEnabled) }
        }

        // The wide Row carries its own padding, so the extra content gets a padded Column with the
        // same 12dp horizontal inset to line up with it.
        if (showExtra) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) { extraContent() }
        }
    } else if (LocalCompactWindow.current) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        row.name ?: "Название не указано",
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        row.address ?: "Адрес не указан",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only one line is allowed here, against two in the narrow layout, because the
                    // compact row shares its width with the price and buttons.
                    Text(
                        row.chains.ifBlank { "Сеть не определена" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // This column has no weight, so it is measured from its content first and the text
                // column takes the rest. The 112dp cap stops the breakdown label from crowding out
                // the name.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        price,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        onBreakdownClick?.let {
                            TextButton(
                                modifier = Modifier
                                    .widthIn(max = 112.dp)
                                    .heightIn(min = 48.dp)
                                    .testTag("pharmacy-breakdown"),
                                onClick = it,
                                enabled = breakdownEnabled,
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) { CompactBreakdownLabel(showExtra) }
                        }
                        IconButton(
                            modifier = Modifier.size(48.dp),
                            enabled = actionEnabled,
                            onClick = onActionClick,
                        ) { CompactActionIcon(secondaryActionEnabled) }
                    }
                }
            }
            // Here extraContent sits directly in the padded outer Column, so it already shares the
            // card's inset.
            if (showExtra) extraContent()
        }
    } else {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        row.name ?: "Название не указано",
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        row.address ?: "Адрес не указан",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        row.chains.ifBlank { "Сеть не определена" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(
                    modifier = Modifier.size(48.dp),
                    enabled = actionEnabled,
                    onClick = onActionClick,
                ) { CompactActionIcon(secondaryActionEnabled) }
            }

            // The breakdown button and price get their own row under the text, so a narrow layout
            // does not squeeze the name.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no breakdown callback, the Spacer takes the weighted slot so the price
                // still sits at the far end of the row.
                onBreakdownClick?.let {
                    TextButton(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("pharmacy-breakdown"),
                        onClick = it,
                        enabled = breakdownEnabled,
                        contentPadding = PaddingValues(0.dp),
                    ) { BreakdownButtonContent(showExtra) }
                } ?: Spacer(Modifier.weight(1f))
                Text(
                    price,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (showExtra) extraContent()
        }
    }
}
