/*
 * Builds the app's adaptive window frame: a top bar, either a side navigation rail or a bottom
 * navigation bar, and a padded column that holds the screen content. PulseWindowScaffold measures
 * the space it is given and derives three flags from it: expanded, compact and large font. It
 * publishes compact through LocalCompactWindow so the content it hosts can match its own spacing.
 * The top bar reads the data status and account from composition locals, and DataUpdateIndicator
 * shows progress under the bar only while data work is busy.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SlidersHorizontal

/**
 * Defaults to false, so anything composed outside PulseWindowScaffold sees a normal-size window.
 */
val LocalCompactWindow = staticCompositionLocalOf { false }

/**
 * selected indexes into destinations. settings switches the top bar between the data selector and
 * a settings title, and onSettings serves both to open settings and to go back.
 */
@Composable
fun PulseWindowScaffold(
    destinations: List<Pair<String, ImageVector>>,
    selected: Int,
    settings: Boolean,
    onDestination: (Int) -> Unit,
    onSettings: () -> Unit,
    notice: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide windows and short, wide (landscape) windows get the navigation rail
        val expanded = maxWidth >= 600.dp || (maxHeight < 480.dp && maxWidth >= 480.dp)
        // Compact depends on height alone. An 800×400 dp landscape phone is both expanded and
        // compact, while a 400×800 dp portrait phone is neither and gets the bottom bar.
        val compact = maxHeight < 480.dp
        // A fontScale of 1.5 sets this flag, which hides the app title on narrow windows so the
        // selector keeps its room.
        val largeFont = LocalDensity.current.fontScale > 1.3f
        CompositionLocalProvider(LocalCompactWindow provides compact) {
            // Horizontal safe-drawing insets are applied here so the rail and the Scaffold both
            // clear side cutouts. Only the vertical insets go to the Scaffold, so no side is
            // padded twice.
            Row(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))) {
                if (expanded) PulseNavigationRail(destinations, selected, onDestination)
                // weight(1f) lets the Scaffold take whatever width the rail leaves.
                Scaffold(
                    modifier = Modifier.weight(1f),
                    containerColor = MaterialTheme.colorScheme.background,
                    contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical),
                    topBar = {
                        Surface(color = MaterialTheme.colorScheme.surface) {
                            // The Surface colour extends under the status bar, while this padding
                            // keeps the row itself below it.
                            Column(Modifier.statusBarsPadding()) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = if (compact) 48.dp else 56.dp)
                                        .padding(start = if (compact) 8.dp else 16.dp, end = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    DalriLioLogo()
                                    // The title is dropped only when the font is large and no rail
                                    // is shown, for example fontScale 1.5 at 400 dp width.
                                    if (!(largeFont && !expanded)) Text("Pulse", color = MaterialTheme.colorScheme.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                    Box(Modifier.weight(1f)) {
                                        // The second argument is true on compact windows, or when
                                        // the rail is shown and the font is normal size.
                                        if (!settings) RepresentativeSelector(LocalDataStatus.current, compact || (expanded && !largeFont))
                                        else Text("Настройки", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                    }
                                    // The safe-call chain shows the warning only when offline is
                                    // exactly true; a null account or session shows nothing.
                                    if (LocalAccount.current?.session?.offline == true) {
                                        Icon(Icons.Default.Warning, "Офлайн", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    IconButton(onClick = onSettings) {
                                        Icon(
                                            if (settings) Lucide.ArrowLeft else Lucide.SlidersHorizontal,
                                            if (settings) "Вернуться" else "Настройки",
                                            Modifier.size(20.dp)
                                        )
                                    }
                                }
                                // Sits under the bar row and above notice, so a notice stays below
                                // the progress bar.
                                DataUpdateIndicator(LocalDataStatus.current)
                                notice()
                            }
                        }
                    },
                    bottomBar = { if (!expanded) PulseBottomNavigation(destinations, selected, onDestination) }
                ) { padding ->
                    Column(
                        Modifier
                            .padding(padding)
                            .fillMaxSize()
                            .padding(horizontal = if (compact) 8.dp else 16.dp, vertical = if (compact) 4.dp else 8.dp)
                            .testTag("pulse-workspace"),
                        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
                        content = content
                    )
                }
            }
        }
    }
}

/**
 * A thin progress bar under the top bar while data is being checked or loaded, with the step the
 * data gate reports. Nothing shows when idle.
 */
@Composable
fun DataUpdateIndicator(status: DataStatus) {
    // Returns before composing anything, so an idle status takes no height in the top bar.
    if (!status.busy) return
    Column(Modifier.fillMaxWidth().testTag("data-update-indicator")) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        // When the message is null, only the bar is shown. Long messages are cut to two lines with
        // an ellipsis.
        status.message?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
