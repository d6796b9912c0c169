/*
 * Shows a list of label-and-icon destinations either as a bottom bar or as a side rail, and both
 * draw each entry through PulseDestination. Neither container keeps any state. The caller owns the
 * selection: the entry whose index equals selected is highlighted, and a tap calls onSelect with
 * that entry's index. The bar grows taller with the font scale. The rail widens to fit its longest
 * measured label and tightens its spacing when LocalCompactWindow is true.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PulseBottomNavigation(
    items: List<Pair<String, ImageVector>>,
    selected: Int,
    onSelect: (Int) -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            // The row height follows the user's font scale but never drops below 64dp. At scale
            // 1.0 it is 44 + 26 = 70dp, while at 0.7 it is 62.2dp, which is raised to 64dp.
            val fontScale = LocalDensity.current.fontScale
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(maxOf(64.dp, (44 + 26 * fontScale).dp))
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each entry gets weight 1f, so all entries share the width equally. A selected
                // index outside the list highlights nothing.
                items.forEachIndexed { index, item ->
                    PulseDestination(
                        item,
                        index == selected,
                        { onSelect(index) },
                        Modifier.weight(1f).fillMaxHeight()
                    )
                }
            }
        }
    }
}

@Composable
fun PulseNavigationRail(
    items: List<Pair<String, ImageVector>>,
    selected: Int,
    onSelect: (Int) -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        val compactWindow = LocalCompactWindow.current
        val density = LocalDensity.current
        val textMeasurer = rememberTextMeasurer()
        val labelStyle = LocalTextStyle.current.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp
        )
        // Widen the rail so the longest label fits.
        val widestLabel = items.maxOf {
            // Each label is measured in pixels with the same style that PulseDestination uses for
            // its text, then converted to dp. Items must be non-empty, because maxOf throws on an
            // empty list.
            textMeasurer.measure(
                text = it.first,
                style = labelStyle,
                density = Density(density.density, density.fontScale)
            ).size.width
        }.let { with(density) { it.toDp() } }
        // A widest label of 70dp gives 82dp: this beats the compact 72dp floor but loses to the
        // regular 88dp floor. The extra 12dp leaves room around the label.
        val railWidth = maxOf(if (compactWindow) 72.dp else 88.dp, widestLabel + 12.dp)
        // Status-bar padding and vertical navigation-bar padding keep entries out of the system
        // bars. Vertical scrolling keeps every entry reachable when they do not fit the height.
        Column(
            Modifier
                .width(railWidth)
                .fillMaxHeight()
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Vertical))
                .verticalScroll(rememberScrollState())
                .padding(top = if (compactWindow) 6.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (compactWindow) 6.dp else 12.dp)
        ) {
            // Every rail entry takes the full rail width and is at least 58dp tall.
            items.forEachIndexed { index, item ->
                PulseDestination(
                    item,
                    index == selected,
                    { onSelect(index) },
                    Modifier.fillMaxWidth().heightIn(min = 58.dp)
                )
            }
        }
    }
}

/**
 * Draws one entry as an icon pill above a label, tinted primary when selected. Role.Tab together
 * with the selectable state tells accessibility services which entry is current. The icon has no
 * content description because the label text already names the entry.
 */
@Composable
private fun PulseDestination(
    pair: Pair<String, ImageVector>,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier.selectable(selected = selected, role = Role.Tab, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The 52x27dp pill is always laid out, so items do not shift, but it is filled only when
        // the entry is selected.
        Box(
            Modifier
                .size(width = 52.dp, height = 27.dp)
                .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(pair.second, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        }
        Spacer(Modifier.height(5.dp))
        // The label wraps to at most two lines and then ends with an ellipsis. Its 11sp size and
        // 13sp line height match the style the rail measures with.
        Text(
            pair.first,
            color = color,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 13.sp,
            maxLines = 2,
            softWrap = true,
            overflow = TextOverflow.Ellipsis
        )
    }
}
