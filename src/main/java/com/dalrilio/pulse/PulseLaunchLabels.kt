/*
 * Holds two fixed text labels, retry check and sign in again, as composable RowScope lambdas;
 * @JvmField exposes each as a static field.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PulseLaunchLabels {
    @JvmField
    val retryCheckLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить проверку")
    }

    @JvmField
    val signInAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Войти заново")
    }
}
