/*
 * Provides composable lambdas for the pharmacy search field: a 20 dp Lucide search icon that
 * screen readers announce as "Search pharmacies", an identical second copy, and an empty slot.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

internal object PharmacySearchIcons {
    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.Search,
                contentDescription = "Поиск аптек",
                modifier = Modifier.size(20.dp),
            )
        }

    internal val searchIconCopy: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.Search,
                contentDescription = "Поиск аптек",
                modifier = Modifier.size(20.dp),
            )
        }

    /**
     * Draws nothing, so passing it fills a composable slot without adding any UI.
     */
    internal val emptyContent: @Composable () -> Unit =
        {
        }
}
