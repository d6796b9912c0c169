/*
 * Lays out one pharmacy's SKU rows in Compose, switching between side-by-side and stacked rows
 * based on measured text widths. Values are formatted once for each breakdown and rubles pair. The
 * SKUs, the values and a fixed eight-character placeholder are then measured as single lines in
 * pixels, using the bodySmall style. Inside BoxWithConstraints those widths, compared with the
 * available width, decide both the layout and the column width. Each formatted string is read by
 * the index of its row.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Renders the per-SKU breakdown of a pharmacy.
 *
 * Responsive: the value column is sized to the WIDEST formatted value among
 * this pharmacy's rows, and the SKU column takes the remaining width. When the
 * available width leaves the SKU too little room, each row stacks its SKU above
 * its value instead.
 */
@Composable
fun PharmacyBreakdownRows(breakdown: List<AssortmentBreakdown>, rubles: Boolean) {
    // Returning here keeps maxOf below from throwing on an empty list.
    if (breakdown.isEmpty()) return
    val style = MaterialTheme.typography.bodySmall
    val measurer = rememberTextMeasurer()

    // Formatted values; their widths also size the value column.
    val formatted = remember(breakdown, rubles) {
        // rubles picks amount over quantity. The list keeps breakdown's order, so formatted[index]
        // belongs to item.
        breakdown.map { measureWithUnit(if (rubles) it.amount else it.quantity, rubles) }
    }
    val (maxSkuPx, maxAmountPx, placeholderPx) = remember(breakdown, formatted, style, measurer) {
        // Single-line width in pixels.
        fun measure(text: String): Int =
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
        Triple(
            breakdown.maxOf { measure(it.sku) },
            formatted.maxOf { measure(it) },
            measure("00000000")
        )
    }
    val density = LocalDensity.current
    val rowGap = 16.dp

    BoxWithConstraints {
        // Available width, capped at 352.dp.
        val skuWidthReference = with(density) { minOf(maxWidth, 352.dp).roundToPx() }
        val rowGapPx = with(density) { rowGap.roundToPx() }

        // Stack SKU above value when a side-by-side row would leave the SKU too little room.
        val stackBreakdown = skuWidthReference - maxAmountPx - rowGapPx < minOf(maxSkuPx, placeholderPx)
        val rowsWidth = if (stackBreakdown) {
            skuWidthReference
        } else {
            (maxSkuPx + rowGapPx + maxAmountPx).coerceAtMost(skuWidthReference)
        }
        Column(
            modifier = Modifier
                .width(with(density) { rowsWidth.toDp() })
                .testTag("pharmacy-breakdown-rows"),
            verticalArrangement = Arrangement.spacedBy(if (stackBreakdown) 4.dp else 0.dp)
        ) {
            breakdown.forEachIndexed { index, item ->
                if (stackBreakdown) {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = item.sku,
                            style = style
                        )
                        // Filling the width with end alignment puts the value under its SKU at the
                        // right edge.
                        Text(
                            text = formatted[index],
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.End,
                            style = style
                        )
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(rowGap),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = item.sku,
                            modifier = Modifier
                                .weight(1f)
                                .alignByBaseline(),
                            style = style
                        )
                        Text(
                            text = formatted[index],
                            modifier = Modifier
                                .width(with(density) { maxAmountPx.toDp() })
                                .alignByBaseline(),
                            textAlign = TextAlign.End,
                            softWrap = false,
                            style = style
                        )
                    }
                }
            }
        }
    }
}
