/*
 * Draws the pharmacy browse screen's Compose pieces: the filter bars, the pharmacy list card and
 * the monthly sales figures with their two comparison tiles. Every control is stateless toward the
 * caller. Taps and typed text go out through callbacks, and labels come only from the filters and
 * strings passed in. The only local state is the search text in CompactPharmacyControls. Layouts
 * are chosen from the measured width (BoxWithConstraints), the font scale and LocalCompactWindow.
 * Sales figures shrink their font by estimating each character at 0.62 of the font size.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.composables.icons.lucide.ArrowDownWideNarrow
import com.composables.icons.lucide.ArrowUpNarrowWide
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide

/**
 * Builds the compact filter bar. The first row holds the unit chips, the period, SKU and optional
 * territory choices, a search toggle and a sort pill. Below it come an optional search field and a
 * summary line. The labels are computed only from filters and the given strings, and each tap goes
 * straight to the matching callback. wide only changes the period field's width, from 150dp to
 * 190dp.
 */
@Composable
fun CompactPharmacyControls(
    filters: PharmacyBrowseFilters,
    rubles: Boolean,
    count: String,
    date: String,
    amount: String?,
    onRubles: (Boolean) -> Unit,
    onPeriod: () -> Unit,
    onSku: () -> Unit,
    onTerritory: () -> Unit,
    territoryEnabled: Boolean,
    onSort: () -> Unit,
    onSearch: () -> Unit,
    searchVisible: Boolean = false,
    onSearchChange: (String) -> Unit = {},
    wide: Boolean = false,
    shortWindow: Boolean = LocalCompactWindow.current,
    onSearchFocusChange: ((Boolean) -> Unit)? = null
) {
    // The branches are tried in order, so allSkus wins whatever the list holds. For example, one
    // SKU shows its own name, an empty list shows the plain word, and three SKUs show "Препараты •
    // 3". single() is reached only when the size is exactly one, so it cannot throw here.
    val skuTitle = when {
        filters.allSkus -> "Все препараты"
        filters.skus.size == 1 -> filters.skus.single()
        filters.skus.isEmpty() -> "Препараты"
        else -> "Препараты • ${filters.skus.size}"
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The two chips get opposite selected flags from rubles, so exactly one is
                // highlighted. Each chip sends its fixed unit rather than toggling, so tapping the
                // selected chip resends the same value.
                ValueSegment("Шт.", !rubles) { onRubles(false) }
                ValueSegment("Руб.", rubles) { onRubles(true) }
                PeriodChoiceField(
                    filters.periodLabel,
                    onPeriod,
                    Modifier.width(if (wide) 190.dp else 150.dp),
                    compact = true
                )
                // Every choice field in this bar passes the tag "none", which CompactChoiceField
                // treats as no test tag.
                CompactChoiceField(skuTitle, Icons.Default.Tag, "none", onSku, compact = true)
                // With territoryEnabled false the territory field is left out entirely rather than
                // shown disabled, so the later items shift left.
                if (territoryEnabled) {
                    CompactChoiceField("Территория", Icons.Default.Place, "none", onTerritory, compact = true)
                }
                // The icon only calls onSearch. Whether the field appears is decided by the caller
                // through searchVisible, which also turns the icon red.
                IconButton(onSearch) {
                    Icon(Icons.Default.Search, "Поиск", tint = if (searchVisible) Red else Gray)
                }
                // The weighted spacer takes all leftover width, pushing the sort pill to the row's
                // end.
                Spacer(Modifier.weight(1f))
                Surface(
                    onClick = onSort,
                    color = White,
                    shape = CircleShape,
                    border = BorderStroke(1.dp, Line),
                    shadowElevation = 1.dp
                ) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Сортировка", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp))
                    }
                }
            }
            if (searchVisible) {
                // The query is remembered inside the searchVisible branch, so it is forgotten when
                // the field is hidden and starts empty the next time it shows. Hiding the field
                // does not call onSearchChange.
                var query by remember { mutableStateOf("") }
                // Each keystroke updates the local text first and then reports it, so the field
                // shows what was typed whatever the caller does with the value. Focus changes are
                // sent only when onSearchFocusChange was given.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        onSearchChange(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { onSearchFocusChange?.invoke(it.isFocused) },
                    singleLine = true,
                    placeholder = { Text("Поиск", fontSize = 12.sp) }
                )
            }
            // The summary line is dropped on short windows to save vertical space
            if (!shortWindow) {
                // listOfNotNull drops only a null amount, since count and date are non-null
                // strings. With amount null the line reads "count • date"; otherwise all three are
                // joined with " • ".
                Text(
                    listOfNotNull(count, date, amount).joinToString(" • "),
                    fontSize = 10.sp,
                    color = Gray
                )
            }
        }
    }
}

// Card content of a pharmacy item, laid out for a wide layout, a compact
// window and a narrow layout.
@Composable
internal fun ColumnScope.pharmacyItemCardContent(
    wideLayout: Boolean,
    valueText: String,
    row: PharmacyRow,
    expanded: Boolean,
    onToggleFavorite: () -> Unit,
    onBreakdownClick: (() -> Unit)?,
    favoriteEnabled: Boolean,
    breakdownEnabled: Boolean,
    isFavourite: Boolean,
    extraContent: @Composable () -> Unit,
) {
    // wideLayout is checked before LocalCompactWindow, so a wide card keeps the single-row layout
    // even in a compact window. The chain, breakdown, value and star columns have fixed widths of
    // 104, 136, 128 and 48dp, and the name column gets the rest. On an 800dp card with a breakdown
    // callback that is 800 − 24 padding − 416 − 4 × 12 gaps = 312dp.
    if (wideLayout) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // A null name or address shows a placeholder instead of an empty line. Both are
                // cut to two lines with an ellipsis, in all three layouts.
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
            // width keeps the value and action columns aligned across cards.
            Text(
                row.chains.ifBlank { "Сеть не определена" },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(104.dp),
            )
            // Without a breakdown callback no button is drawn and its 136dp column disappears, so
            // the name column widens by that width plus one 12dp gap.
            onBreakdownClick?.let {
                TextButton(
                    modifier = Modifier
                        .width(136.dp)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-breakdown"),
                    onClick = it,
                    enabled = breakdownEnabled,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { BreakdownButtonLabel(expanded) }
            }
            // The value is right-aligned in a fixed 128dp column so values line up from card to
            // card. It may wrap to a second line but gets no ellipsis.
            Text(
                valueText,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.width(128.dp),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                maxLines = 2,
            )
            // favoriteEnabled only disables the button. The star still shows the current
            // isFavourite state.
            IconButton(
                modifier = Modifier.size(48.dp),
                enabled = favoriteEnabled,
                onClick = onToggleFavorite,
            ) { CompactPharmacyItemFavoriteStar(isFavourite) }
        }

        // Only this layout wraps extraContent in its own padded column, because the row's padding
        // does not enclose it. The other two layouts call it inside their already padded column.
        if (expanded) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) { extraContent() }
        }
    } else if (LocalCompactWindow.current) {
        // The compact-window layout keeps the three text lines on the left and stacks the value
        // over the buttons on the right.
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
                    // compact row shares its width with the value and buttons.
                    Text(
                        row.chains.ifBlank { "Сеть не определена" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // The right column takes only its natural width, so a long value or a wide button
                // narrows the weighted text column beside it.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        valueText,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The button is capped at 112dp instead of fixed, so it can shrink to a
                        // short label. heightIn still keeps it at least 48dp tall.
                        onBreakdownClick?.let {
                            TextButton(
                                modifier = Modifier
                                    .widthIn(max = 112.dp)
                                    .heightIn(min = 48.dp)
                                    .testTag("pharmacy-breakdown"),
                                onClick = it,
                                enabled = breakdownEnabled,
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) { NestedBreakdownButtonLabel(expanded) }
                        }
                        IconButton(
                            modifier = Modifier.size(48.dp),
                            enabled = favoriteEnabled,
                            onClick = onToggleFavorite,
                        ) { CompactPharmacyItemNestedFavoriteStar(isFavourite) }
                    }
                }
            }
            if (expanded) extraContent()
        }
    } else {
        // The narrow layout puts only the star beside the text and moves the value and the
        // breakdown button to a second row.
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
                // Because the row aligns to the top, the star stays level with the name when the
                // address or chain wraps.
                IconButton(
                    modifier = Modifier.size(48.dp),
                    enabled = favoriteEnabled,
                    onClick = onToggleFavorite,
                ) { CompactPharmacyItemTrailingFavoriteStar(isFavourite) }
            }

            // The breakdown button and value get their own row under the text, so a narrow layout
            // does not squeeze the name.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no breakdown callback, the Spacer takes the weighted slot so the value
                // still sits at the far end of the row.
                onBreakdownClick?.let {
                    // The button takes the weighted slot, and with zero padding its label fills
                    // the whole width left of the value.
                    TextButton(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("pharmacy-breakdown"),
                        onClick = it,
                        enabled = breakdownEnabled,
                        contentPadding = PaddingValues(0.dp),
                    ) { FullWidthBreakdownButtonLabel(expanded) }
                } ?: Spacer(Modifier.weight(1f))
                // The value has no width limit here. It takes its natural width, and the button or
                // spacer gets what remains.
                Text(
                    valueText,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (expanded) extraContent()
        }
    }
}

/**
 * Label for the wide layout's breakdown button. expanded switches between the hide and the show
 * wording, allowing up to two lines.
 */
@Composable
private fun RowScope.BreakdownButtonLabel(
    expanded: Boolean,
) {
    Text(
        text = if (expanded) "Скрыть препараты" else "По препаратам",
        maxLines = 2,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Star for the wide layout. The description flips with isFav, so a screen reader announces the
 * action a tap will take.
 */
@Composable
private fun CompactPharmacyItemFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

/**
 * Same wording and style as the wide label, used inside the compact-window button capped at 112dp.
 */
@Composable
private fun RowScope.NestedBreakdownButtonLabel(
    expanded: Boolean,
) {
    Text(
        text = if (expanded) "Скрыть препараты" else "По препаратам",
        maxLines = 2,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Star for the compact-window layout, with the same two descriptions as the other star helpers.
 */
@Composable
private fun CompactPharmacyItemNestedFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

/**
 * Star for the narrow layout, drawn through FavoriteStar with the same two descriptions.
 */
@Composable
private fun CompactPharmacyItemTrailingFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

/**
 * Unlike the other two labels, this one fills the button's width and sets no line limit, because
 * its button spans the row.
 */
@Composable
private fun RowScope.FullWidthBreakdownButtonLabel(
    expanded: Boolean,
) {
    Text(
        text = if (expanded) "Скрыть препараты" else "По препаратам",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shows one month's figure in rubles or units on a single line, shrinking the 22sp font when the
 * figure is too wide. In compact mode the text is centred in the row. Otherwise it fills the
 * width.
 */
@Composable
fun PharmacySalesValue(
    sales: MonthSales?,
    month: Int,
    year: Int,
    rubles: Boolean,
    compact: Boolean,
) {
    // rubles picks amount or quantity. These are read as Long, so value is null only when sales is
    // null, and then a dash is drawn in MidGray.
    val value = (if (rubles) sales?.amount else sales?.quantity)
    val text = value?.let { measureWithUnit(it, rubles) } ?: "—"
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // This maxWidth shadows the scope's dp value with constraints.maxWidth in pixels, which is
        // the unit scaledTextSp and autoFitText take.
        val maxWidth = constraints.maxWidth
        // Compact mode checks the fit against half the width, so a 600px box gives a 300px limit.
        val cappedWidth = if (compact) maxWidth / 2 else maxWidth
        val cappedMax = Constraints(maxWidth = cappedWidth)
        // Measure the value at its base size to see whether it fits on one line.
        val natural = textMeasurer.measure(
            text = AnnotatedString(text),
            style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Black),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = Int.MAX_VALUE,
            constraints = cappedMax,
        )
        // fits is true when the 22sp text, laid out without wrapping, stays inside cappedWidth.
        // Only the non-compact branch reads it.
        val fits = !natural.didOverflowWidth

        if (compact) {
            Box(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The font size is computed against the full maxWidth, not the halved width
                    // used for the fit check. The weighted slot with wrapContentWidth centres the
                    // text in the row.
                    Text(
                        text = text,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        modifier = Modifier
                            .weight(1f)
                            .wrapContentWidth(Alignment.CenterHorizontally),
                        style = TextStyle(
                            fontSize = 22.sp.scaledTextSp(sales, rubles, maxWidth = maxWidth.toFloat(), density = density),
                            fontWeight = FontWeight.Black,
                            color = if (value == null) MidGray else DarkText,
                        ),
                    )
                }
            }
            // Returning from the BoxWithConstraints lambda ends it here, so the compact value is
            // its only content and the full-width layout below is skipped.
            return@BoxWithConstraints
        }

        val fillWidth = Modifier.fillMaxWidth()
        Box(modifier = fillWidth) {
            Row(
                modifier = fillWidth,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fitting text is drawn as is and clipped. Otherwise autoFitText returns the
                // same string and overflow becomes Visible, so anything the shrunken font still
                // cannot fit draws past the bounds instead of being cut.
                Text(
                    text = if (fits) {
                        text
                    } else {
                        autoFitText(
                            text = text,
                            maxWidth = maxWidth.toFloat(),
                            targetChs = null,
                            density = density,
                            baseSp = 22f,
                            minSp = 12f,
                        )
                    },
                    maxLines = 1,
                    softWrap = false,
                    overflow = if (fits) TextOverflow.Clip else TextOverflow.Visible,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        fontSize = 22.sp.scaledSp(sales, rubles, maxWidth = maxWidth.toFloat(), targetChs = null, density = density),
                        fontWeight = FontWeight.Black,
                        color = if (value == null) MidGray else DarkText,
                    ),
                )
            }
        }
    }
}

// Monthly sales panels: the headline panel and the two comparison tiles sit side by side
// when the measured value fits into a third of the width, otherwise they are stacked.
@Composable
fun PharmacySalesPanels(
    sales: MonthSales?,
    monthIndex: Int,
    year: Int,
    showAmounts: Boolean,
    horizontal: Boolean = false,
) {
    // The density is used for two things: converting the measured value width to dp, and reading
    // the font scale for the side-by-side choice.
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // A null sales shows a dash. Otherwise showAmounts picks the amount in rubles or the quantity
    // in units, formatted with its unit.
    val selectedValue = when {
        sales == null -> "—"
        showAmounts -> formatRubles(sales.amount)
        else -> formatBoxes(sales.quantity)
    }
    // Growth compares the shown value with each period's base.
    val baseline = sales?.let { if (showAmounts) it.amount else it.quantity }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The value is measured at the same 32sp SemiBold the headline uses to draw it, so the
        // width test matches what is shown. Changing one style without the other would skew the
        // layout choice.
        val valueWidth = with(density) {
            measurer.measure(
                text = selectedValue,
                style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold),
            ).size.width.toDp()
        }
        // The 16dp is the two 8dp gaps between the three panels in the side-by-side row.
        val panelWidth = (maxWidth - 16.dp) / 3
        // Side by side needs all three: a horizontal layout, a font scale of at most 1.3, and each
        // third at least as wide as the larger of 148dp and the value plus 24dp. For example, a
        // 500dp width gives (500 − 16) / 3 ≈ 161dp per panel, so the value must measure at most
        // about 137dp.
        val useSideBySide = horizontal && density.fontScale <= 1.3f && panelWidth >= maxOf(148.dp, valueWidth + 24.dp)
        // The month and year comparisons pick the amount or quantity field to match the headline
        // value. The end strings are the same for both units.
        val momValue = sales?.let { if (showAmounts) it.amount_mom else it.quantity_mom }
        val momEnd = sales?.mom_end
        val yoyValue = sales?.let { if (showAmounts) it.amount_yoy else it.quantity_yoy }
        val yoyEnd = sales?.yoy_end

        // The headline is a lambda that takes a modifier, so the same panel can be weighted in the
        // row or stretched full width in the column. Its padding is 12dp side by side and 16dp
        // stacked.
        val headline: @Composable (Modifier) -> Unit = { modifier ->
            Panel(modifier = modifier, padding = if (useSideBySide) 12 else 16) {
                // monthNames is indexed directly with monthIndex, so the caller must pass a valid
                // index into that list.
                Text(
                    "Продажи за ${monthNames[monthIndex].lowercase()} $year",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(selectedValue, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
                // Without sales, the period range is replaced by a note that the month's data has
                // not been loaded yet.
                Text(
                    sales?.let { periodRangeText(it.period_end) } ?: "За месяц данные ещё не загружены",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        if (useSideBySide) {
            // IntrinsicSize.Min on the row, together with fillMaxHeight on each panel, makes all
            // three panels as tall as the tallest one.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                headline(Modifier.weight(1f).fillMaxHeight())
                // baseline is passed as the tile's value and the month figure as its base, in
                // ComparisonTile's parameter order. Only the second tile sets yearOverYear.
                ComparisonTile("К прошлому месяцу", baseline, momValue, momEnd, showAmounts, Modifier.weight(1f).fillMaxHeight())
                ComparisonTile("К прошлому году", baseline, yoyValue, yoyEnd, showAmounts, Modifier.weight(1f).fillMaxHeight(), yearOverYear = true)
            }
        } else {
            // In the stacked layout the headline spans the width, and the two comparison tiles
            // follow beneath it.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                headline(Modifier.fillMaxWidth())
                ComparisonPair(baseline, momValue, momEnd, yoyValue, yoyEnd, showAmounts)
            }
        }
    }
}
/**
 * One pharmacy of the list as a compact card: name, address, chain, the value, the favourite star
 * and, with more than one product, the per-product breakdown under it.
 */
@Composable
internal fun CompactPharmacyItem(
    row: PharmacyRow,
    selected: Boolean,
    valueText: String,
    isFavourite: Boolean,
    favoriteEnabled: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onBreakdownClick: (() -> Unit)?,
    expanded: Boolean,
    enabled: Boolean,
    extraContent: @Composable () -> Unit,
    wideLayout: Boolean,
) {
    // A selected card gets a 1dp primary border with 14dp corners and a surfaceVariant container.
    // Clicks on the card reach onClick whatever the value of enabled.
    Card(
        onClick,
        Modifier.fillMaxWidth().testTag("pharmacy-item")
            .then(if (selected) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp)) else Modifier),
        colors = CardDefaults.cardColors(if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface),
    ) {
        // The arguments are positional, so enabled lands in breakdownEnabled and affects only the
        // breakdown button. Reordering that function's Boolean parameters would still compile but
        // would swap their meanings.
        pharmacyItemCardContent(wideLayout, valueText, row, expanded, onToggleFavorite, onBreakdownClick, favoriteEnabled, enabled, isFavourite, extraContent)
    }
}

/** One of two unit choices, drawn as a chip. */
@Composable
private fun ValueSegment(label: String, selected: Boolean, onClick: () -> Unit) {
    // FilterChip draws the checked look from selected, and the label is 10sp.
    FilterChip(selected, onClick, { Text(label, fontSize = 10.sp) })
}

/** The chosen period as a button that opens the period picker. */
@Composable
private fun PeriodChoiceField(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    // The period field reuses the choice field with a chevron icon and no test tag.
    CompactChoiceField(label, Lucide.ChevronDown, "none", onClick, modifier, compact)
}

/** A small outlined choice with an icon; testTag "none" leaves it untagged. */
@Composable
private fun CompactChoiceField(title: String, icon: ImageVector, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Only a tag other than "none" is added. The caller's modifier is kept either way.
    Surface(
        onClick = onClick,
        modifier = if (tag == "none") modifier else modifier.testTag(tag),
        color = White,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, Line),
    ) {
        // compact reduces the vertical padding from 10dp to 6dp and the title from 12sp to 10sp.
        // The title stays on one line with an ellipsis.
        Row(Modifier.padding(horizontal = 8.dp, vertical = if (compact) 6.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(title, fontSize = if (compact) 10.sp else 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The value text shrinks from this size so that its characters fit maxWidth (pixels), at most to
 * half of it.
 */
private fun TextUnit.scaledTextSp(sales: MonthSales?, rubles: Boolean, maxWidth: Float, density: Density): TextUnit {
    // The text is rebuilt from sales and rubles the same way PharmacySalesValue builds it. Its
    // length matches the shown string only while the two expressions stay alike.
    val text = (if (rubles) sales?.amount else sales?.quantity)?.let { measureWithUnit(it, rubles) } ?: "—"
    // A digit of a heavy face is about 0.62 of the font size wide.
    val fitting = with(density) { (maxWidth / (text.length * 0.62f)).toSp() }
    // The base size is kept when it fits. Otherwise the estimate is used, but never below half the
    // base. From 22sp, a fit of 16.1sp is used as is, while a fit of 8sp becomes 11sp.
    return if (fitting.value >= value) this else maxOf(fitting.value, value / 2).sp
}

/**
 * With targetChs, the size fits that many characters, is capped by the base and has no lower
 * limit. For example, 8 characters in 200px at density 2 give about 20.2sp. Without targetChs the
 * size comes from scaledTextSp. Every call in this code passes null.
 */
private fun TextUnit.scaledSp(sales: MonthSales?, rubles: Boolean, maxWidth: Float, targetChs: Int?, density: Density): TextUnit =
    targetChs?.let { with(density) { minOf(value, (maxWidth / (it * 0.62f)).toSp().value).sp } } ?: scaledTextSp(sales, rubles, maxWidth, density)

/**
 * The text to show when it does not fit at baseSp: the same text, since its size already shrinks
 * through scaledSp down to minSp.
 */
private fun autoFitText(text: String, maxWidth: Float, targetChs: Int?, density: Density, baseSp: Float, minSp: Float): String = text

/**
 * Both formatters only fix the unit flag of measureWithUnit: true for rubles here, false in
 * formatBoxes.
 */
private fun formatRubles(value: Long): String = measureWithUnit(value, true)

private fun formatBoxes(value: Long): String = measureWithUnit(value, false)

/** A rounded surface holding a column. */
@Composable
private fun Panel(modifier: Modifier = Modifier, padding: Int = 16, content: @Composable ColumnScope.() -> Unit) {
    // padding is an Int read as dp. Children are spaced 4dp apart inside a 1dp outlineVariant
    // border.
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(padding.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/**
 * One comparison: the growth of value against its base for the days up to end. yearOverYear
 * marks the year comparison.
 */
@Composable
private fun ComparisonTile(label: String, value: Long?, base: Long?, end: String?, showAmounts: Boolean, modifier: Modifier = Modifier, yearOverYear: Boolean = false) {
    // Tiles always use 12dp padding. The note is "год к году" for the year tile and null for the
    // month tile.
    Panel(modifier, padding = 12) {
        comparisonTileContent(label, end, value, base, showAmounts, if (yearOverYear) "год к году" else null, yearOverYear)
    }
}

/** The two comparisons one under another. */
@Composable
private fun ComparisonPair(value: Long?, mom: Long?, momEnd: String?, yoy: Long?, yoyEnd: String?, showAmounts: Boolean) {
    // The two tiles share one row, each weighted to half the width less the 8dp gap.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ComparisonTile("К прошлому месяцу", value, mom, momEnd, showAmounts, Modifier.weight(1f))
        ComparisonTile("К прошлому году", value, yoy, yoyEnd, showAmounts, Modifier.weight(1f), yearOverYear = true)
    }
}

/**
 * The content of a comparison tile: its label, the growth in percent coloured by sign, the base
 * value and the days compared.
 */
@Composable
private fun ColumnScope.comparisonTileContent(label: String?, end: String?, value: Long?, base: Long?, showAmounts: Boolean, note: String?, yearOverYear: Boolean) {
    // growth falls back to a dash when either number is null or growthText returns an empty
    // string. growthColor then receives that dash as well.
    val growth = if (value != null && base != null) growthText(value, base).ifEmpty { "—" } else "—"
    Text(label.orEmpty(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(growth, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = growthColor(growth))
    // With no base the line says there is nothing to compare against instead of showing a value.
    Text(base?.let { "База: ${measureWithUnit(it, showAmounts)}" } ?: "Нет базы сравнения", style = MaterialTheme.typography.labelSmall)
    // The day range appears only when end is present, and it includes the year only for the
    // year-over-year tile.
    end?.let { Text(periodRangeText(it, includeYear = yearOverYear), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

// Lays out the wide, compact or stacked pharmacy filter controls, choosing the arrangement from the
// available width and, for the unit switch, the font scale.
@Composable
private fun BoxWithConstraintsScope.compactPharmacyControlsContent(
    wideControls: Boolean,
    compactControls: Boolean,
    openPeriodFilter: () -> Unit,
    filters: PharmacyBrowseFilters,
    openSkuFilter: () -> Unit,
    skuTitle: String,
    openTerritoryFilter: () -> Unit,
    territoryEnabled: Boolean,
    openSort: () -> Unit,
    rubles: Boolean,
    onUnitChange: (Boolean) -> Unit,
    showClear: Boolean,
    onSearchChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    mode: String,
    statusCount: String,
    lastSync: String?,
    clearBrowseFilters: () -> Unit,
) {
    // controlWidth is the box's maxWidth in dp, read once and shared by every branch.
    val controlWidth = maxWidth
    // The two-row compact layout needs at least 320dp; narrower screens fall back to the stacked one.
    val canUseTerritoryLabel = compactControls && controlWidth >= 320.dp
    // The four button lambdas take a modifier so the wide and compact layouts can give each button
    // its own weight. The stacked layout does not use them and draws its own buttons.
    val periodButton = @Composable { modifier: Modifier ->
        PeriodFilterButton(openPeriodFilter, filters, modifier)
    }
    val compactSkuButton = @Composable { modifier: Modifier ->
        SkuFilterButton(openSkuFilter, skuTitle, modifier)
    }
    // compact follows canUseTerritoryLabel. The button is therefore compact in the two-row layout,
    // and also in the wide layout when compactControls is set and the width is at least 320dp.
    val compactTerritoryButton = @Composable { modifier: Modifier ->
        TerritoryFilterButton(
            onClick = openTerritoryFilter,
            enabled = territoryEnabled,
            compact = canUseTerritoryLabel,
            width = controlWidth,
            filters = filters,
            modifier = modifier,
        )
    }
    val compactSortButton = @Composable { modifier: Modifier ->
        SortButton(openSort, filters, modifier)
    }
    // wideControls is checked first and wins over compactControls. The stacked layout is used when
    // the layout is not wide and the 320dp compact rule does not hold.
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
                // The unit switch has a fixed 204dp width, and the weighted title takes the rest
                // of the row.
                UnitSegment(
                    rubles = rubles,
                    onUnitChange = onUnitChange,
                    modifier = Modifier.width(204.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weights total 5.4, so after the 6dp gaps the period and SKU buttons each get
                // about 20% of the row, territory and sort about 18.5%, and search about 22%.
                periodButton(Modifier.weight(1.1f))
                compactSkuButton(Modifier.weight(1.1f))
                compactTerritoryButton(Modifier.weight(1f))
                compactSortButton(Modifier.weight(1f))
                // The search box gets the largest weight, 1.2. Its contentDescription is set on
                // this wrapper box.
                Box(
                    modifier = Modifier
                        .weight(1.2f)
                        .semantics { searchSemantics() },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // remember keyed on onSearchChange keeps the same clear lambda across
                    // recompositions until the callback changes. This clear only empties the
                    // search, while the other layouts pass clearBrowseFilters.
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
                // mode and statusCount share one weighted line, and lastSync is added at the end
                // only when it is not null.
                Text(
                    text = "$mode · $statusCount",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                )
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
                // Below 420dp, or above a 1.3 font scale, the unit switch narrows from 168dp to
                // 112dp. At 400dp the period and SKU buttons then share 400 − 112 − 2 × 8 = 272dp,
                // 136dp each.
                val compactUnit = controlWidth < 420.dp ||
                    LocalDensity.current.fontScale > 1.3f
                UnitSegment(
                    rubles,
                    onUnitChange,
                    Modifier.width(if (compactUnit) 112.dp else 168.dp),
                    compact = compactUnit,
                )
                periodButton(Modifier.weight(1f))
                compactSkuButton(Modifier.weight(1f))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At 400dp with showClear, (400 − 16) / 3.6 gives about 106.7dp each to territory
                // and sort, and about 170.7dp to search. Without showClear the status column and
                // the 48dp clear button take the slot, and (400 − 48 − 24) / 3.4 gives about
                // 96.5dp per button and 135dp for the status.
                compactTerritoryButton(Modifier.weight(1f))
                compactSortButton(Modifier.weight(1f))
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
                        // listOfNotNull drops a null lastSync, leaving just mode. Otherwise the
                        // line reads "mode · lastSync".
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
                // The clear icon appears only while the search field is hidden. When it is shown,
                // the field's own onClear runs clearBrowseFilters instead.
                if (!showClear) {
                    IconButton(
                        onClick = clearBrowseFilters,
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Сбросить фильтры")
                    }
                }
            }
            // Because the search field takes the status slot, the status moves below it as one
            // line of mode, lastSync and count.
            if (showClear) {
                Text(
                    text = listOfNotNull(mode, lastSync, statusCount).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    } else {
        // The stacked layout shows the heading with the unit switch, two rows of two buttons, a
        // status row with a clear button, and an optional search field.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ScreenHeading("Аптеки", rubles, onUnitChange)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The semantics block gives the period button a spoken description, since its
                // visible label is the period itself.
                OutlinedButton(
                    onClick = openPeriodFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = "Выбрать месяцы" },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { periodButtonLabel(filters) }
                OutlinedButton(
                    onClick = openSkuFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-sku-filter")
                        .semantics { skuFilterSemantics() },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { skuLabel(skuTitle) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the territory button depends on territoryEnabled. The sort button is always
                // enabled and has zero padding for its icon and label.
                TextButton(
                    onClick = openTerritoryFilter,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("pharmacy-territory-filter"),
                    enabled = territoryEnabled,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { TerritoryFilterLabel(filters) }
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
                // mode and the count sit in a weighted column, so lastSync and the clear button
                // keep their natural widths at the end.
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
                // In this layout the clear button is always shown, unlike in the compact layout.
                IconButton(
                    onClick = clearBrowseFilters,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Сбросить фильтры")
                }
            }
            // With showClear the search field is added last, and its clear action is
            // clearBrowseFilters.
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

/** The stacked layout's period button content, as PeriodFilterButton draws it. */
@Composable
private fun RowScope.periodButtonLabel(filters: PharmacyBrowseFilters) = skuLabel(filters.periodLabel)

/** The stacked layout's SKU button content, as SkuFilterButton draws it. */
@Composable
private fun RowScope.skuLabel(label: String) {
    // weight(1f) keeps the chevron at the button's right edge. The label wraps to two lines at
    // most, then ends with an ellipsis.
    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
    Icon(Lucide.ChevronDown, contentDescription = null, modifier = Modifier.size(16.dp))
}

/** The stacked layout's sort button content, as SortButton draws it. */
@Composable
private fun sortLabel(filters: PharmacyBrowseFilters) {
    // ascending picks the upward icon with the smaller-first label, otherwise the downward one.
    // This helper has no RowScope, so it relies on the button's row content to place its three
    // children side by side.
    Icon(if (filters.ascending) Lucide.ArrowUpNarrowWide else Lucide.ArrowDownWideNarrow, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(if (filters.ascending) "Сначала меньше" else "Сначала больше", style = MaterialTheme.typography.labelMedium, maxLines = 2)
}

/**
 * These helpers set contentDescription inside the semantics blocks above.
 */
private fun SemanticsPropertyReceiver.skuFilterSemantics() { contentDescription = "Выбрать препараты" }

private fun SemanticsPropertyReceiver.searchSemantics() { contentDescription = "Поиск" }

/**
 * Clearing reports an empty string through the same callback that typing uses.
 */
private fun clearSearch(onSearchChange: (String) -> Unit) = onSearchChange("")

/** A screen's title with the rubles or boxes switch beside it. */
@Composable
internal fun ScreenHeading(title: String, rubles: Boolean, onUnitChange: (Boolean) -> Unit) {
    // The weighted title pushes UnitSegment to the end of the row at its default width.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        UnitSegment(rubles, onUnitChange)
    }
}
