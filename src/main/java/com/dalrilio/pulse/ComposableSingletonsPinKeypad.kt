package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once and shared by every caller.
 */
internal object ComposableSingletonsPinKeypad {
    @JvmField
    val lambda_2122989784: @Composable RowScope.() -> Unit = {
        Text(text = "0", style = MaterialTheme.typography.headlineMedium)
    }

    /**
     * Content description lets screen readers announce this icon.
     */
    @JvmField
    val lambda_2057239284: @Composable () -> Unit = {
        Icon(
            imageVector = PulseIcons.delete, contentDescription = "Удалить цифру", modifier = Modifier.size(26.dp)
        )
    }
}
