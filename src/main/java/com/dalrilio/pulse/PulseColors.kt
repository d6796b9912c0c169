package com.dalrilio.pulse

import androidx.compose.ui.graphics.Color

/**
 * ARGB defaults; the 0xFF alpha byte makes every color fully opaque.
 */
data class PulseColors(
    val positive: Color = Color(0xFF116C49),
    val negative: Color = Color(0xFFA63242),
    val stripe: Color = Color(0xFFF0F6FA),
    val warning: Color = Color(0xFF755114),
    val warningSurface: Color = Color(0xFFFFF3DB),
)
