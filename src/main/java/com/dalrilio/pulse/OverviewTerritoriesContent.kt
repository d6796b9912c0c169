/*
 * Supplies icon-only content for the reset-territories button: an 18 dp X icon. Its content
 * description is the only accessible label, because no visible text goes with it.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

/**
 * Reset territories button icon.
 */
object OverviewTerritoriesContent {
    internal val resetTerritoriesIcon: @Composable () -> Unit =
        {
            Icon(
                Lucide.X,
                contentDescription = "Сбросить территории",
                modifier = Modifier.size(18.dp)
            )
        }
}
