package com.dalrilio.pulse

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
