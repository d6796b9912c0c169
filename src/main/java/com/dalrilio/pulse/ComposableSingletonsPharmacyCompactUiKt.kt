package com.dalrilio.pulse

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

/**
 * Lambdas here capture nothing, so one shared instance serves every recomposition and keeps
 * parameters equal between passes.
 */
internal object ComposableSingletonsPharmacyCompactUiKt {
    private val lambda1614517525: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.Search,
                contentDescription = "Поиск аптек",
                modifier = Modifier.size(20.dp),
            )
        }
    internal val lambda_1614517525: @Composable () -> Unit
        get() = lambda1614517525

    /**
     * Same search icon as above, but a separate instance.
     */
    private val lambda350446116: @Composable () -> Unit =
        {
            Icon(
                imageVector = Lucide.Search,
                contentDescription = "Поиск аптек",
                modifier = Modifier.size(20.dp),
            )
        }
    internal val lambda_350446116: @Composable () -> Unit
        get() = lambda350446116

    /**
     * Renders nothing; a slot filled with this stays empty.
     */
    private val lambda1696043190: @Composable () -> Unit =
        {
        }
    internal val lambda_1696043190: @Composable () -> Unit
        get() = lambda1696043190
}
