/*
 * Holds fixed Compose content lambdas: three RowScope receivers that each show one Russian text
 * label, and one ColumnScope receiver that lays out a padded welcome title and description.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object NetworkChoiceContent {
    /**
     * The RowScope receiver means this lambda can only be invoked from a Row-scoped content slot.
     */
    val openAppLabel: @Composable RowScope.() -> Unit = {
                    Text("Открыть приложение")
                }

    val wifiOnlyLabel: @Composable RowScope.() -> Unit = {
                    Text("Только Wi-Fi")
                }

    /**
     * Nests its own Column with 20.dp padding and 12.dp gaps, so the spacing does not depend on
     * the caller's column settings.
     */
    val welcomeCardContent: @Composable ColumnScope.() -> Unit = {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = "Ваши рабочие данные", style = MaterialTheme.typography.titleLarge)
                        Text(text = "Следите за продажами, находите аптеки и проверяйте выполнение плана. После загрузки данные доступны и без интернета.")
                    }
                }

    /**
     * Same RowScope shape as the other labels.
     */
    val wifiAndMobileLabel: @Composable RowScope.() -> Unit = {
                    Text("Wi-Fi и мобильный интернет")
                }
}
