package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPulseLaunchScreen {
    /**
     * RowScope receivers fit these labels only into slots that provide a row.
     */
    @JvmField
    val lambda_1012735397: @Composable RowScope.() -> Unit = {
        Text("Повторить проверку")
    }

    @JvmField
    val lambda_1512721907: @Composable RowScope.() -> Unit = {
        Text("Войти заново")
    }
}
