package com.dalrilio.pulse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.CompactPharmacyItemLabelButton(
    reportingOpen: Boolean,
) {
    // Two lines let the longer label wrap in a narrow row instead of being cut.
    Text(
        text = if (reportingOpen) "Скрыть препараты" else "По препаратам",
        maxLines = 2,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun CompactPharmacyItemFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

@Composable
private fun RowScope.CompactPharmacyItemNestedLabelButton(
    reportingOpen: Boolean,
) {
    Text(
        text = if (reportingOpen) "Скрыть препараты" else "По препаратам",
        maxLines = 2,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun CompactPharmacyItemNestedFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

@Composable
private fun CompactPharmacyItemTrailingFavoriteStar(isFav: Boolean) {
    FavoriteStar(
        isFav = isFav,
        contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
    )
}

@Composable
private fun RowScope.CompactPharmacyItemFullWidthLabelButton(
    reportingOpen: Boolean,
) {
    Text(
        text = if (reportingOpen) "Скрыть препараты" else "По препаратам",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun PharmacySalesPanels(
    sales: MonthSales?,
    month: Int,
    year: Int,
    rubles: Boolean,
    compact: Boolean,
) {
    // Null when sales is null or the chosen field is null; the value then shows as a dash in
    // MidGray.
    val value = (if (rubles) sales?.amount else sales?.quantity)
    val text = value?.let { measureWithUnit(it, rubles) } ?: "—"
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // constraints.maxWidth is in pixels and is read here for measuring and sizing.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val constraints = this.constraints
        val maxWidth = constraints.maxWidth
        // Compact mode checks fit against half the available width, e.g. 600 px leaves 300 px.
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
        // Wrapping is off, so a value too wide for cappedWidth at 22 sp Black shows up as width
        // overflow rather than an extra line.
        val fits = !natural.didOverflowWidth

        if (compact) {
            Box(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text the whole row width, and wrapContentWidth centres
                    // it within that width.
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
            // Ends only the BoxWithConstraints content, so compact mode never also lays out the
            // full-width branch below; that branch is the only one that reads fits.
            return@BoxWithConstraints
        }

        val fillWidth = Modifier.fillMaxWidth()
        Box(modifier = fillWidth) {
            Row(
                modifier = fillWidth,
                verticalAlignment = Alignment.CenterVertically,
            ) {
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
