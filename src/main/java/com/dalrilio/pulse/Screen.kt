/*
 * Lists the app's five screens in a fixed order, each pairing a title with a Lucide vector icon
 * for display in navigation.
 */
package com.dalrilio.pulse

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.ChartNoAxesCombined
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SlidersHorizontal
import com.composables.icons.lucide.Star
import com.composables.icons.lucide.Store
import com.composables.icons.lucide.Target

enum class Screen(val title: String, val icon: ImageVector) {
    Overview("", Lucide.ChartNoAxesCombined),
    Pharmacies("", Lucide.Store),
    Plan("", Lucide.Target),
    Favorites("", Lucide.Star),
    Settings("", Lucide.SlidersHorizontal)
}
