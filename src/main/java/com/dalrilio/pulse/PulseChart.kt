/*
 * Draws a monthly sales bar chart in Compose with Russian labels, with helpers for period ranges,
 * compact axis values and a footnote. SalesChart trims trailing empty months and scales the values
 * into a canvas. It draws three labelled grid lines, then one bar per month with the selected
 * index highlighted, and finishes with text from monthFootnoteText. Both date helpers read fixed
 * character positions: a year in the first four characters, a two-digit month at positions 5–6,
 * and a two-digit day at the end.
 */
package com.dalrilio.pulse

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val monthGenitive = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")

/**
 * Builds the label from the end string: the day comes from its last two characters and the month
 * from characters 5–6 (e.g. "03" becomes index 2, "марта"). The first four characters are appended
 * as the year only when includeYear is true.
 */
fun periodRangeText(end: String, includeYear: Boolean = false): String {
    val day = end.takeLast(2).toInt()
    val month = monthGenitive[end.substring(5, 7).toInt() - 1]
    val yearText = if (includeYear) " ${end.take(4)}" else ""
    return "1–$day $month$yearText"
}

@Composable
fun SalesChart(
    values: List<Long?>,
    year: Int,
    selected: Int,
    rubles: Boolean,
    overview: List<OverviewRow>,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false,
    allMonths: Boolean = false
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val onSurface = MaterialTheme.colorScheme.onSurface
    val chartValues = if (allMonths) {
        values
    } else {
        // If every value is null, indexOfLast returns -1 and the coercion still keeps the first
        // month, so the chart draws one slot.
        val lastPresentIndex = values.indexOfLast { it != null }.coerceAtLeast(0)
        values.take(lastPresentIndex + 1)
    }
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier
                .then(if (fillHeight) Modifier.fillMaxSize() else Modifier)
                .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keyed on year, values and rubles so the lambda is rebuilt only when they change. It
            // describes every entry of values, including trailing nulls that are trimmed from the
            // drawing.
            val chartSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(year, values, rubles) {
                {
                    contentDescription = "История продаж $year. ${values.mapIndexed { index, value -> "${monthNames[index]}: ${value?.measureWithUnit(rubles) ?: "нет данных"}" }.joinToString("; ")}"
                }
            }
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier.weight(1f) else Modifier.height(176.dp))
                    .semantics(mergeDescendants = false, properties = chartSemantics)
            ) {
                val top = 20.dp.toPx(); val left = 39.dp.toPx(); val right = 10.dp.toPx(); val bottom = 26.dp.toPx()
                val height = size.height - top - bottom; val width = size.width - left - right
                val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = muted.toArgb(); textSize = 11.sp.toPx(); typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }
                val actual = chartValues.filterNotNull()
                // 22% headroom beyond the extreme values
                val minY = minOf(0L, actual.minOrNull() ?: 0L) * 1.22
                // minY is at most 0 and maxY at least 1.0, so the range always contains zero and
                // never has zero span. For example, a largest value of 500 with no negatives gives
                // a range of 0..610.
                val maxY = maxOf(1.0, (actual.maxOrNull() ?: 0L) * 1.22)
                // Puts maxY at the top edge and minY at top + height. With a range of 0..610 and a
                // height of 100, a value of 305 lands at top + 50.
                fun yOf(value: Double) = top + ((maxY - value) / (maxY - minY) * height).toFloat()
                listOf(minY, (maxY + minY) / 2, maxY).forEach { tick ->
                    val y = yOf(tick)
                    drawLine(outline, Offset(left, y), Offset(size.width - right, y), 1.dp.toPx())
                    textPaint.textAlign = android.graphics.Paint.Align.RIGHT
                    // Tick labels are right-aligned 6dp left of the plot area and shifted 4dp down
                    // to sit on their grid line.
                    drawContext.canvas.nativeCanvas.drawText(compactChartValue(tick, rubles), left - 6.dp.toPx(), yOf(tick) + 4.dp.toPx(), textPaint)
                }
                // Each month gets an equal horizontal slot. Bars are inset 3dp on both sides and
                // are never narrower than 1px.
                val slot = width / chartValues.size

                chartValues.forEachIndexed { index, value ->
                    val cx = left + (index + 0.5f) * slot
                    value?.let {
                        // zeroY is the pixel row of the zero line. Bars grow up or down from it,
                        // and the 1px minimum keeps zero values visible.
                        val zeroY = yOf(0.0); val y = yOf(it.toDouble()); val alpha = if (index == selected) 1f else 0.28f
                        drawRoundRect(primary.copy(alpha), Offset(left + index * slot + 3.dp.toPx(), minOf(zeroY, y)), Size((slot - 6.dp.toPx()).coerceAtLeast(1f), kotlin.math.abs(y - zeroY).coerceAtLeast(1f)), CornerRadius(2.dp.toPx()))
                        // Value labels sit 6dp above the bar's end row, for the selected month
                        // only unless allMonths is set.
                        if (index == selected || allMonths) {
                            textPaint.color = onSurface.toArgb()
                            textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                            // The last label is right-aligned at the slot centre so it ends there
                            // rather than spreading toward the right margin.
                            textPaint.textAlign = if (index == chartValues.lastIndex) android.graphics.Paint.Align.RIGHT else android.graphics.Paint.Align.CENTER
                            drawContext.canvas.nativeCanvas.drawText(compactChartValue(it.toDouble(), rubles), cx, y - 6.dp.toPx(), textPaint)
                            // Restores the muted regular paint that the following month labels
                            // reuse.
                            textPaint.color = muted.toArgb()
                            textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        }
                    }
                    // Without allMonths, only months 0, 3, 6, 8 and 11 get a label, each showing
                    // the first three letters of its name.
                    if (allMonths || index in listOf(0, 3, 6, 8, 11)) {
                        textPaint.textAlign = android.graphics.Paint.Align.CENTER
                        drawContext.canvas.nativeCanvas.drawText(monthNames[index].take(3), cx, size.height - 9.dp.toPx(), textPaint)
                    }
                }
            }
            Text(
                monthFootnoteText(year, rubles, overview),
                Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
                color = muted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Divides raw by 100 when rubles is true and by 10000 otherwise, then abbreviates. For example,
 * 250000000 with rubles becomes 2500000, which is formatted "2.5 млн" and shown as "2,5 млн".
 * Swapping points for commas also turns "т." into "т,", so the last replace restores it.
 */
private fun compactChartValue(raw: Double, rubles: Boolean): String {
    val units = if (rubles) 100.0 else 10000.0
    val value = raw / units
    return when {
        kotlin.math.abs(value) >= 1_000_000 -> String.format("%.1f млн", value / 1_000_000)
        kotlin.math.abs(value) >= 1_000 -> String.format("%.1f т.", value / 1_000)
        else -> String.format("%.0f", value)
    }.replace('.', ',').replace("т,", "т.")
}

fun monthFootnoteText(year: Int, rubles: Boolean, rows: List<OverviewRow>): String {
    // Months of the year whose data ends before the last day of the month
    val partial = rows.filter { it.month.startsWith("$year-") }.filter { row ->
        val monthDate = java.util.Calendar.getInstance().apply { set(row.month.take(4).toInt(), row.month.substring(5,7).toInt() - 1, 1) }
        row.period_end.takeLast(2).toInt() != monthDate.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
    }
    // Starts with the year and the unit sign, then appends one part per partial row, in rows
    // order. Each part uses the first five characters of dateText(period_end).
    return "$year · ${if (rubles) "₽" else "уп."}" + partial.joinToString("") { " · ${monthNames[it.month.substring(5,7).toInt() - 1]} по ${dateText(it.period_end).take(5)}" }
}
