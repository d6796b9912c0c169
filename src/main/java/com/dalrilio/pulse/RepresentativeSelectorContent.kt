/*
 * Holds prebuilt composable lambdas for a representative selector: an empty slot, close label and
 * icon, a search field label and a no-matches list row. Each lambda is created once in the object,
 * so callers pass the same instance on every recomposition.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

internal object RepresentativeSelectorContent {
    /**
     * Draws nothing; it fills a composable slot that must stay blank.
     */
    @JvmField
    val emptyContent: @Composable () -> Unit = {}

    @JvmField
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    @JvmField
    val closeSelectorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.X,
            contentDescription = "Закрыть выбор МП",
            modifier = Modifier.size(20.dp),
        )
    }

    @JvmField
    val searchByNameLabel: @Composable () -> Unit = {
        Text("Поиск по имени")
    }

    @JvmField
    val noMatchesItem: @Composable LazyItemScope.() -> Unit = {
        Text("Нет совпадений")
    }
}
