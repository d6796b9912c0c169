package com.dalrilio.pulse

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

// Adapts the comparison tile content lambda to Function3.
internal class PharmacyCardScreensExternalSyntheticLambda9(
    private val firstText: String?,
    private val secondText: String?,
    private val firstValue: Long?,
    private val secondValue: Long?,
    private val firstFlag: Boolean,
    private val thirdText: String?,
    private val secondFlag: Boolean
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Passes the seven stored values unchanged, then scope, composer and changed. This order must
     * match the parameters of comparisonTileContent.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        comparisonTileContent(
            firstText, secondText, firstValue, secondValue, firstFlag, thirdText, secondFlag,
            scope, composer, changed
        )
    }
}
