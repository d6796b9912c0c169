package com.dalrilio.pulse

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Scales only text (font scale and sp/dp conversions) by multiplier; layout density stays the system's.
class PulseTextDensity(
    private val system: Density,
    private val multiplier: Float,
) : Density {
    override val density: Float get() = system.density
    /**
     * Fixed at construction, e.g. system 1.1 × multiplier 1.2 gives 1.32.
     */
    override val fontScale: Float = system.fontScale * multiplier

    override fun Dp.roundToPx(): Int = with(system) { roundToPx() }
    override fun Dp.toPx(): Float = with(system) { toPx() }
    override fun Float.toDp() = with(system) { toDp() }
    override fun Float.toSp() = with(system) { toSp() }
    override fun Int.toDp() = with(system) { toDp() }
    override fun Int.toSp() = with(system) { toSp() }
    override fun Size.toDpSize() = with(system) { toDpSize() }
    override fun TextUnit.roundToPx(): Int = toPx().roundToInt()
    /**
     * Enlarges sp-to-dp results, e.g. 10.sp at multiplier 1.4 yields 14.dp.
     */
    override fun TextUnit.toDp() = with(system) { toDp() * multiplier }
    // Goes through the enlarged toDp above, so pixel sizes follow the chosen text size too.
    override fun TextUnit.toPx(): Float = toDp().toPx()
    /**
     * Divides to undo the toDp scaling: 14.dp gives back 10.sp at 1.4.
     */
    override fun Dp.toSp() = with(system) { (this@toSp.value / multiplier).dp.toSp() }
    override fun DpRect.toRect() = with(system) { toRect() }
    override fun DpSize.toSize() = with(system) { toSize() }
}
