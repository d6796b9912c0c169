package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels with a RowScope receiver, each a single shared instance reused across
 * recompositions.
 */
internal object ComposableSingletonsStorePrivacy {
    @JvmField
    val lambda_479113829: @Composable RowScope.() -> Unit = {
        Text(text = "Политика конфиденциальности")
    }

    @JvmField
    val lambda_453911129: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть на сайте")
    }

    @JvmField
    val lambda_1697620838: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
}
