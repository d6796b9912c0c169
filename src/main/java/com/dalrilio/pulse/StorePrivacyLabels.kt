/*
 * Holds singleton button-label lambdas for a privacy policy view.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StorePrivacyLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so each label can be
     * passed straight in as button content.
     */
    @JvmField
    val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Политика конфиденциальности")
    }

    @JvmField
    val openOnSiteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть на сайте")
    }

    @JvmField
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
}
