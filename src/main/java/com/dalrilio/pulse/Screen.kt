package com.dalrilio.pulse

import androidx.compose.ui.graphics.vector.ImageVector

enum class Screen(val title: String, val icon: ImageVector) {
    Overview("", PulseIcons.chartNoAxesCombined),
    Pharmacies("", PulseIcons.store),
    Plan("", PulseIcons.target),
    Favorites("", PulseIcons.star),
    Settings("", PulseIcons.slidersHorizontal)
}
