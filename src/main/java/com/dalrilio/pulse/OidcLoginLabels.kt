/*
 * Supplies two button labels, each rendering one Text in the caller's RowScope: one checks sign-in
 * availability, the other cancels browser sign-in.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OidcLoginLabels {
    internal val checkSignInLabel: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) { Text("Проверить доступность входа") }
        }
    internal val cancelBrowserSignInLabel: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) { Text("Отменить вход в браузере") }
        }
}
