package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$OidcFlowKt` {
    /**
     * These take RowScope so they fit a Row-based content slot. Each shows only its label text.
     */
    internal val `lambda$850155008`: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) { Text("Проверить доступность входа") }
        }
    internal val `lambda$-1009690740`: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) { Text("Отменить вход в браузере") }
        }
}
