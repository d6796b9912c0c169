package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Row of month and product filter buttons; each button opens its picker.
@Composable
private fun PharmacyBrowseFilterRow(
    filters: MutableState<PharmacyBrowseFilters>,
    showMonthPicker: MutableState<Boolean>,
    showSkuPicker: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons carry `weight(1f)`, so they split the row width equally. The 48dp minimum
        // height keeps a usable touch target.
        OutlinedButton(
            onClick = { showMonthPicker.value = true },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .semantics {
                    contentDescription = "Выбрать месяцы"
                },
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            // `weight(1f)` makes the label take only the space left after the 16dp chevron, so a
            // long label wraps to at most three lines and is ellipsized without pushing the icon
            // out.
            Text(
                filters.value.periodLabel,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // A null description marks the chevron as decorative; the button's own semantics
            // describe the action.
            Icon(
                PulseIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
        OutlinedButton(
            onClick = { showSkuPicker.value = true },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .semantics {
                    contentDescription = "Выбрать препараты"
                },
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Text(
                when {
                    // `allSkus` is tested first, so it wins whatever `skus` holds.
                    filters.value.allSkus -> "Все препараты"
                    // The size check guarantees `single()` finds exactly one element; `single()`
                    // would throw on an empty or longer list. A lone product shows its own name.
                    filters.value.skus.size == 1 -> filters.value.skus.single()
                    filters.value.skus.isEmpty() -> "Препараты"
                    else -> "Препараты • ${filters.value.skus.size}"
                },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            Icon(
                PulseIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
