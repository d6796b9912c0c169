package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * Each value captures no state, so one shared instance can serve every call without being rebuilt.
 */
internal object `ComposableSingletons$LocalProtectionScreenKt` {
    val `lambda$460848374`: @Composable RowScope.() -> Unit = {
                    Text("Изменить PIN")
                }

    val `lambda$547622538`: @Composable RowScope.() -> Unit = {
                    Text("Войти по биометрии")
                }

    /**
     * Centering only shows once this longer label wraps onto more than one line.
     */
    val `lambda$-794789762`: @Composable RowScope.() -> Unit = {
                    Text("Забыли PIN? Войти с паролем", textAlign = TextAlign.Center)
                }
}
