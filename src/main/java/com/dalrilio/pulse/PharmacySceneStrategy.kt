package com.dalrilio.pulse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope

/**
 * Builds a [PharmacyScene] when two panes fit and declines otherwise.
 *
 * The list pane is the entry with key `"list"` wherever it sits in the back
 * stack; the detail pane is the last entry unless that is the list itself.
 */
class PharmacySceneStrategy(
    private val twoPanes: Boolean,
) : SceneStrategy<String> {

    override fun SceneStrategyScope<String>.calculateScene(
        entries: List<NavEntry<String>>,
    ): Scene<String>? {
        // Returning null lets the next strategy lay out the entries.
        if (!twoPanes) return null
        val list = entries.firstOrNull { it.contentKey == "list" } ?: return null
        // When the list is the last entry, the scene gets no detail pane.
        val detail = entries.lastOrNull()?.takeIf { it.contentKey != "list" }
        return PharmacyScene(list, detail)
    }
}

/**
 * The list pane and the detail pane side by side. Without a detail the list entry's
 * "detailPlaceholder" metadata, a composable, fills the second pane.
 */
class PharmacyScene(
    private val list: NavEntry<String>,
    private val detail: NavEntry<String>?,
) : Scene<String> {
    // One key for both shapes, so opening or closing a detail does not replace the whole scene.
    override val key: Any = "pharmacy-two-panes"
    override val entries: List<NavEntry<String>> = listOfNotNull(list, detail)
    // Back from a detail leaves the list alone on screen.
    override val previousEntries: List<NavEntry<String>> = if (detail != null) listOf(list) else emptyList()
    override val content: @Composable () -> Unit = {
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(0.42f).fillMaxHeight()) { list.Content() }
            Box(Modifier.weight(0.58f).fillMaxHeight()) {
                if (detail != null) detail.Content()
                else (list.metadata["detailPlaceholder"] as? @Composable () -> Unit)?.invoke()
            }
        }
    }
}
