/*
 * Text size choices with their scale factors; unknown or null stored names fall back to Normal.
 */
package com.dalrilio.pulse

enum class PulseTextSize(val label: String, val multiplier: Float) {
    Normal("Обычный", 1f),
    Large("Крупный", 1.2f),
    ExtraLarge("Очень крупный", 1.4f),
    ;

    companion object {
        fun fromStored(value: String?) = entries.firstOrNull { it.name == value } ?: Normal
    }
}
