/*
 * Draws a year table: row labels sit in a fixed 130dp column, and the month values sit in 81dp
 * cells inside a column that scrolls sideways. One ScrollState moves the month cells and also
 * drives the thin canvas bar and the two page buttons, so all three always agree. Overview rows
 * decide which month headers get an asterisk and feed the footnote below the table. The
 * full-screen variant reuses MonthlyTable inside a window-wide Dialog, and TableCell draws every
 * cell in both columns.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar
import kotlinx.coroutines.launch

// Year table (all months): sticky first column, horizontally scrolling month columns,
// a thin scroll bar and page buttons below.
@Composable
fun MonthlyTable(
    first: String,
    rows: List<Pair<String, List<String>>>,
    year: Int,
    rubles: Boolean,
    selected: Int,
    overview: List<OverviewRow>,
    scrollState: ScrollState? = null,
) {
    // A caller may pass a ScrollState to share or keep the sideways position; otherwise one is
    // remembered here, starting at 0.
    val scroll = scrollState ?: rememberScrollState()
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    val border = cs.outline
    val zebra = LocalPulseColors.current.stripe
    val mutedText = cs.onSurfaceVariant

    val density = LocalDensity.current
    // Row height grows with font scale so two-line labels still fit, e.g. fontScale 1 gives
    // max(44, 44)=44 and fontScale 2 gives 72. Both columns use this same value, so label rows and
    // value rows stay level.
    val rowHeight = maxOf(44, (28 * density.fontScale + 16).toInt())

    // Months of this year whose data ends before the last day of the month.
    val actualPartial = overview.filter { it.month.startsWith("$year-") }
        .filter { row ->
            val cal = Calendar.getInstance()
            // Chars 5–7 of "YYYY-MM" give the month, minus 1 for Calendar's zero-based months;
            // setting day 1 keeps the date from rolling into the next month.
            cal.set(year, row.month.substring(5, 7).toInt() - 1, 1)
            // The last two chars of period_end are read as the day and compared with the month's
            // length, e.g. a February 2024 period ending on the 28th is partial because that month
            // has 29 days. Non-digit endings make toInt throw.
            row.period_end.takeLast(2).toInt() != cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
        .map { it.month.substring(5, 7).toInt() - 1 }
        .toSet()

    // The border and the Surface use the same 12dp radius, so the outline follows the clipped
    // corners.
    Surface(modifier = Modifier.fillMaxWidth().border(1.dp, border, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), color = cs.surface) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(130.dp)) {
                    TableCell(first, 130, rowHeight, cs.surfaceVariant, header = true, isFirst = true)
                    rows.forEachIndexed { i, (label, _) ->
                        TableCell(label, 130, rowHeight, if (i % 2 == 0) cs.surface else zebra, header = false, isFirst = true)
                    }
                }
                // Full-height divider between the sticky column and the scrolling part.
                Box(Modifier.width(1.dp).height(((1 + rows.size) * rowHeight).dp).background(cs.outline))
                // weight(1f) gives the scrolling part whatever width is left after the 130dp
                // column and the 1dp divider.
                Column(Modifier.weight(1f).horizontalScroll(scroll)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // Index i is the zero-based month, matching the values in actualPartial,
                        // so a partial month's header gets a trailing asterisk.
                        monthNames.forEachIndexed { i, m: String -> TableCell(m.take(3) + (if (i in actualPartial) "*" else ""), 81, rowHeight, cs.surfaceVariant, header = true, isFirst = false) }
                    }
                    rows.forEachIndexed { ri, (_, vals) ->
                        Row(verticalAlignment = Alignment.Top) {
                            // One cell is drawn per entry in vals, with no padding up to twelve.
                            // Only the cell whose index equals selected is highlighted, so an
                            // out-of-range selected highlights nothing.
                            vals.forEachIndexed { i, v: String -> TableCell(v, 81, rowHeight, if (ri % 2 == 0) cs.surface else zebra, header = false, isFirst = false, selected = i == selected) }
                        }
                    }
                }
            }
            // With no rows, only the header row is drawn, followed by this message.
            if (rows.isEmpty()) Text("За год продаж по препаратам нет.", Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            // Thin scroll bar: outline track, thumb proportional to viewport/content.
            Canvas(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp).height(6.dp)) {
                drawRoundRect(color = border, cornerRadius = CornerRadius(x = size.height / 2))
                // Content width is the viewport plus the scroll range, e.g. viewport 300 and
                // maxValue 672 give 972, so the thumb takes 300/972 ≈ 31% of the track.
                // coerceAtLeast(1) avoids dividing by zero before layout.
                val content = scroll.viewportSize + scroll.maxValue
                val thumbW = (size.width * (scroll.viewportSize.toFloat() / content.coerceAtLeast(1))).coerceIn(0f, size.width)
                // The scroll fraction is mapped onto the free part of the track; when nothing can
                // scroll, the thumb stays at the left.
                val x = if (scroll.maxValue == 0) 0f else (size.width - thumbW) * scroll.value / scroll.maxValue
                drawRoundRect(color = mutedText, topLeft = Offset(x, 0f), size = Size(thumbW, size.height), cornerRadius = CornerRadius(x = size.height / 2))
            }
        }
    }
    val ccy = if (rubles) "₽" else "уп."
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Pages back by 75% of the viewport, so a quarter of the previous view stays visible,
        // clamped at 0, e.g. value 200 and viewport 400 give -100, which becomes 0.
        TextButton(onClick = { scope.launch { scroll.animateScrollTo((scroll.value - (scroll.viewportSize * 0.75f)).toInt().coerceAtLeast(0)) } }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("‹ swipe") }
        Text("$year · $ccy", style = MaterialTheme.typography.labelSmall, color = mutedText)
        // Pages forward by the same step, clamped at maxValue so the animation never targets past
        // the end.
        TextButton(onClick = { scope.launch { scroll.animateScrollTo((scroll.value + (scroll.viewportSize * 0.75f)).toInt().coerceAtMost(scroll.maxValue)) } }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("swipe ›") }
    }
    // Keeps only the text after " · unit" and drops a leading separator. If the marker is missing,
    // substringAfter returns the whole string.
    val footnote = monthFootnoteText(year, rubles, overview).substringAfter(" · $ccy").removePrefix(" · ")
    // When the footnote is empty, only the not-yet-loaded note is shown.
    Text("${if (footnote.isNotEmpty()) "* $footnote · " else ""}— данные ещё не загружены", style = MaterialTheme.typography.labelSmall, color = mutedText)
}

@Composable
private fun TableCell(value: String, width: Int, height: Int, bg: Color, header: Boolean, isFirst: Boolean, selected: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    // Label cells align to the start and value cells to the end, so numbers line up on the right.
    Box(Modifier.width(width.dp).height(height.dp).background(bg), contentAlignment = if (isFirst) Alignment.CenterStart else Alignment.CenterEnd) {
        // Labels may wrap to two lines and values keep to one, with an ellipsis once the fixed
        // cell width runs out.
        Text(
            value,
            color = if (header) cs.onSurfaceVariant else if (selected) cs.primary else cs.onSurface,
            // Headers 11sp, values 12sp.
            fontSize = if (header) 11.sp else 12.sp,
            fontWeight = if (header) FontWeight.Medium else if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 10.dp),
            textAlign = if (isFirst) TextAlign.Start else TextAlign.End,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (isFirst) 2 else 1,
        )
        HorizontalDivider(modifier = Modifier.align(Alignment.BottomCenter), color = cs.outline) // row separator
    }
}

/**
 * Opens the year table full screen; its content is the icon with "Развернуть".
 */
@Composable
fun MonthlyTableExpandButton(onExpand: () -> Unit, modifier: Modifier = Modifier) {
    // heightIn keeps at least a 48dp touch target, and the test tag lets UI tests find the button.
    OutlinedButton(
        onExpand,
        modifier = modifier.heightIn(min = 48.dp).testTag("monthly-expand"),
        contentPadding = PaddingValues(horizontal = 10.dp)
    ) { MonthlyTableButtonContent.expandButtonContent(this) }
}

/**
 * The year table over the whole window, with the same rows, under a title and a way back. In a
 * window under 480dp high (compact, as the scaffold counts it) the back button keeps only its icon.
 */
@Composable
fun MonthlyTableFullscreen(
    title: String,
    first: String,
    rows: List<Pair<String, List<String>>>,
    year: Int,
    rubles: Boolean,
    selected: Int,
    overview: List<OverviewRow>,
    onClose: () -> Unit
) {
    // Compact mode reads the current configuration's height; it tightens the side padding and
    // leaves the back action as an icon only.
    val compact = LocalConfiguration.current.screenHeightDp < 480
    // Turning off the platform default width lets the dialog span the whole window instead of a
    // centred card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().testTag("monthly-fullscreen"), color = MaterialTheme.colorScheme.background) {
            // safeDrawingPadding keeps content clear of system bars, and the vertical scroll lets
            // tall tables scroll while the table itself scrolls sideways.
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (compact) 8.dp else 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (compact) IconButton(onClose) { MonthlyTableButtonContent.backToCardIcon() }
                    else TextButton(onClose) { MonthlyTableButtonContent.backToCardButtonContent(this) }
                    // weight(1f) gives the title the width left beside the back control, cut to
                    // one line with an ellipsis.
                    Text(
                        title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // No ScrollState is passed, so the full-screen table keeps its own sideways
                // position, separate from the card's.
                MonthlyTable(first, rows, year, rubles, selected, overview)
            }
        }
    }
}
