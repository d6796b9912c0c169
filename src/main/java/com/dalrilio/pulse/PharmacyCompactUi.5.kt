package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.comparisons.maxOf

// Monthly sales panels: the headline panel and the two comparison tiles sit side by side
// when the measured value fits into a third of the width, otherwise they are stacked.
@Composable
fun PharmacySalesPanels(
    sales: MonthSales?,
    monthIndex: Int,
    year: Int,
    compact: Boolean,
    showAmounts: Boolean,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val selectedValue = when {
        // With no sales, the dash is shown and both comparisons receive null values.
        sales == null -> "—"
        showAmounts -> formatRubles(sales.amount)
        else -> formatBoxes(sales.quantity)
    }
    val baseline = sales?.amount_baseline

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // This is measured with the same size and weight as the headline value Text, so change
        // both together or the fit test drifts.
        val valueWidth = with(density) {
            measurer.measure(
                text = selectedValue,
                style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold),
            ).size.width.toDp()
        }
        // The 16dp is the two 8dp gaps of the Row's spacedBy(8.dp).
        val panelWidth = (maxWidth - 16.dp) / 3
        // Side by side needs all three: compact mode, a font scale of at most 1.3, and each third
        // at least as wide as the larger of 148dp and the value plus 24dp. For example, a 500dp
        // width gives (500 − 16) / 3 ≈ 161dp per panel, so the value must measure at most about
        // 137dp.
        val useSideBySide = compact && density.fontScale <= 1.3f && panelWidth >= maxOf(148.dp, valueWidth + 24.dp)
        val momValue = sales?.let { if (showAmounts) it.amount_mom else it.quantity_mom }
        val momEnd = sales?.mom_end
        val yoyValue = sales?.let { if (showAmounts) it.amount_yoy else it.quantity_yoy }
        val yoyEnd = sales?.yoy_end

        val headline: @Composable (Modifier) -> Unit = { modifier ->
            Panel(modifier = modifier, padding = if (useSideBySide) 12 else 16) {
                Text(
                    "Продажи за ${monthNames[monthIndex].lowercase()} $year",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(selectedValue, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
                Text(
                    sales?.let { periodRangeText(it.period_end) } ?: "За месяц данные ещё не загружены",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        if (useSideBySide) {
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                headline(Modifier.weight(1f).fillMaxHeight())
                ComparisonTile("К прошлому месяцу", baseline, momValue, momEnd, showAmounts, Modifier.weight(1f).fillMaxHeight())
                ComparisonTile("К прошлому году", baseline, yoyValue, yoyEnd, showAmounts, Modifier.weight(1f).fillMaxHeight(), rose = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                headline(Modifier.fillMaxWidth())
                ComparisonPair(baseline, momValue, momEnd, yoyValue, yoyEnd, showAmounts)
            }
        }
    }
}
