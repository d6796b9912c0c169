/*
 * Holds singleton composable pieces for a territory filter picker: a close icon, an empty-list
 * row, and labels for the reset, cancel and apply buttons. Each lambda is created once, so callers
 * get a stable instance across recompositions.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

internal object TerritoryFiltersContent {
    /**
     * The X glyph carries no text, so the content description is what screen readers announce for
     * this 20 dp icon.
     */
    @JvmField
    val closeTerritoriesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.X,
            contentDescription = "Закрыть территории",
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Shown as a lazy list item when the chosen parent levels leave no values, padded 12 dp above
     * and below.
     */
    @JvmField
    val noValuesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Нет значений для выбранных родительских уровней.",
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @JvmField
    val resetAllLevelsLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить все уровни")
    }

    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    @JvmField
    val applyLabel: @Composable RowScope.() -> Unit = {
        Text("Применить")
    }
}
