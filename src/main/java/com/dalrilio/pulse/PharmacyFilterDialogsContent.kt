/*
 * Holds composable slot lambdas for the pharmacy filter dialogs: Russian button labels for reset,
 * cancel and apply, and 20 dp close icons for the drug and month pickers. As object vals, each
 * lambda is created once and reused by every caller.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

internal object PharmacyFilterDialogsContent {
    /**
     * The RowScope receiver matches a Material 3 button's content slot, so this can be passed
     * there directly; the text reads "Reset".
     */
    internal val resetLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Сбросить",
            )
        }

    /**
     * Has no receiver, so it fits plain composable slots such as an IconButton's content; screen
     * readers announce "Close drug picker".
     */
    internal val closeSkuPickerIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.X,
                contentDescription = "Закрыть выбор препаратов",
                modifier = Modifier.size(20.dp),
            )
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Отмена",
            )
        }

    internal val applyLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Применить",
            )
        }

    /**
     * Same X icon and size as closeSkuPickerIcon; only the accessibility text differs, naming the
     * month picker.
     */
    internal val closeMonthPickerIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.X,
                contentDescription = "Закрыть выбор месяцев",
                modifier = Modifier.size(20.dp),
            )
        }

    /**
     * Renders the same "Cancel" text as cancelLabel, held as a separate lambda.
     */
    internal val cancelLabelCopy: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Отмена",
            )
        }

    internal val applyLabelCopy: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Применить",
            )
        }
}
