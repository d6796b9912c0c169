/*
 * Holds reusable Compose content lambdas for the monthly table's expand and back-to-card buttons,
 * stored as values so callers can pass them straight into button content slots. The RowScope
 * variants lay out an icon, a fixed spacer and a text label. The plain variants render only the
 * arrow icon and carry their own content description.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Expand
import com.composables.icons.lucide.Lucide

object MonthlyTableButtonContent {
    internal val expandButtonContent: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) {
                // The content description is null because the "Expand" text beside it already
                // names the action for accessibility.
                Icon(
                    Lucide.Expand,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text("Развернуть")
            }
        }
    /**
     * This icon has no visible text, so the content description supplies its accessible label.
     */
    internal val backToCardIcon: @Composable () -> Unit =
        {
            Icon(
                Lucide.ArrowLeft,
                contentDescription = "К карточке",
                modifier = Modifier.size(20.dp)
            )
        }
    internal val backToCardButtonContent: @Composable (RowScope) -> Unit =
        { scope: RowScope ->
            with(scope) {
                Icon(
                    Lucide.ArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                // The gap here is 6 dp, narrower than the 8 dp gap in expandButtonContent.
                Spacer(Modifier.width(6.dp))
                Text("К карточке")
            }
        }
    /**
     * This matches backToCardIcon but has no size modifier, so the icon keeps Icon's default size.
     */
    internal val backToCardIconDefaultSize: @Composable () -> Unit =
        {
            Icon(
                Lucide.ArrowLeft,
                contentDescription = "К карточке"
            )
        }
}
