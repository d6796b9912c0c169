/*
 * Renders the row for the month at a list position, showing whether it is in a shared draft set of
 * chosen months and toggling it there when the row is tapped.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class PharmacyPeriodItemContent(
    private val items: List<Int>,
    private val draft: MutableState<Set<Int>>,
) {
    // One toggleable checkbox row per month in the period picker.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The stored value serves both as the member checked in the draft and as the index into
        // monthNames.
        val month = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = draft.value.contains(month),
                        role = Role.Checkbox,
                        onValueChange = remember(month) { PharmacyPeriodMonthToggle(month, draft) },
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = draft.value.contains(month),
                onCheckedChange = null,
            )
            Text(
                text = monthNames[month],
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
