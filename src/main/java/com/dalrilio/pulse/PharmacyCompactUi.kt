package com.dalrilio.pulse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CompactPharmacyControls(
    filters: PharmacyBrowseFilters,
    rubles: Boolean,
    count: String,
    date: String,
    amount: String?,
    onRubles: (Boolean) -> Unit,
    onPeriod: () -> Unit,
    onSku: () -> Unit,
    onTerritory: () -> Unit,
    territoryEnabled: Boolean,
    onSort: () -> Unit,
    onSearch: () -> Unit,
    searchVisible: Boolean = false,
    onSearchChange: (String) -> Unit = {},
    wide: Boolean = false,
    shortWindow: Boolean = LocalCompactWindow.current,
    onSearchFocusChange: ((Boolean) -> Unit)? = null
) {
    // Order matters: allSkus is checked first, so it wins even when skus is non-empty. One SKU
    // shows its own name, none shows the generic label, and otherwise the count is shown, e.g.
    // three SKUs give "Препараты • 3".
    val skuTitle = when {
        filters.allSkus -> "Все препараты"
        filters.skus.size == 1 -> filters.skus.single()
        filters.skus.isEmpty() -> "Препараты"
        else -> "Препараты • ${filters.skus.size}"
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both segments read the one rubles flag, so exactly one of them is always marked
                // as selected.
                ValueSegment("Шт.", !rubles) { onRubles(false) }
                ValueSegment("Руб.", rubles) { onRubles(true) }
                NativeDateRangeField(
                    filters.from,
                    filters.to,
                    onPeriod,
                    Modifier.width(if (wide) 190.dp else 150.dp),
                    compact = true
                )
                CompactChoiceField(skuTitle, Icons.Default.Tag, "none", onSku, compact = true)
                if (territoryEnabled) {
                    CompactChoiceField("Территория", Icons.Default.Place, "none", onTerritory, compact = true)
                }
                IconButton(onSearch) {
                    Icon(Icons.Default.Search, "Поиск", tint = if (searchVisible) Red else Gray)
                }
                // The weighted spacer takes up the leftover width and pushes the sort chip to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                Surface(
                    onClick = onSort,
                    color = White,
                    shape = CircleShape,
                    border = BorderStroke(1.dp, Line),
                    shadowElevation = 1.dp
                ) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Сортировка", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp))
                    }
                }
            }
            if (searchVisible) {
                // The query is remembered inside the searchVisible branch, so hiding the field
                // drops it and reopening starts empty. Hiding does not call onSearchChange, so the
                // caller keeps the last text it received.
                var query by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        onSearchChange(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { onSearchFocusChange?.invoke(it.isFocused) },
                    singleLine = true,
                    placeholder = { Text("Поиск", fontSize = 12.sp) }
                )
            }
            // The summary line is dropped on short windows to save vertical space
            if (!shortWindow) {
                // listOfNotNull only removes a null amount. count and date are always kept, so an
                // empty string still gets its own " • " separator. For example, count "A", date
                // "B" and a null amount give "A • B".
                Text(
                    listOfNotNull(count, date, amount).joinToString(" • "),
                    fontSize = 10.sp,
                    color = Gray
                )
            }
        }
    }
}
