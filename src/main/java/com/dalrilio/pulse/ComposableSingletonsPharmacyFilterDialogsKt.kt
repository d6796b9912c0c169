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

/**
 * Button labels and close icons for the filter dialogs. Each lambda captures no state, so its
 * single instance is reused on every recomposition.
 */
internal object ComposableSingletonsPharmacyFilterDialogsKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * directly.
     */
    private val lambda1124429646: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Сбросить",
            )
        }
    internal val lambda_1124429646: @Composable RowScope.() -> Unit
        get() = lambda1124429646

    /**
     * The content description names which picker closes, so screen readers can tell the medicines
     * and months dialogs apart.
     */
    private val lambda1711353805: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.X,
                contentDescription = "Закрыть выбор препаратов",
                modifier = Modifier.size(20.dp),
            )
        }
    internal val lambda_1711353805: @Composable () -> Unit
        get() = lambda1711353805

    private val lambda1004837121: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Отмена",
            )
        }
    internal val lambda_1004837121: @Composable RowScope.() -> Unit
        get() = lambda1004837121

    private val lambda454673475: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Применить",
            )
        }
    internal val lambda_454673475: @Composable RowScope.() -> Unit
        get() = lambda454673475

    private val lambda1746992000: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.X,
                contentDescription = "Закрыть выбор месяцев",
                modifier = Modifier.size(20.dp),
            )
        }
    internal val lambda_1746992000: @Composable () -> Unit
        get() = lambda1746992000

    /**
     * A second Cancel/Apply pair, identical in content to the one above but a distinct instance.
     */
    private val lambda820381364: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Отмена",
            )
        }
    internal val lambda_820381364: @Composable RowScope.() -> Unit
        get() = lambda820381364

    private val lambda1180428022: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Применить",
            )
        }
    internal val lambda_1180428022: @Composable RowScope.() -> Unit
        get() = lambda1180428022
}
