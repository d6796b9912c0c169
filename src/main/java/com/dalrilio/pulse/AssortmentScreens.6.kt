package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Excerpt: this part of AssortmentScreens.kt holds the body of the SKU selection dialog
// (search field, selected count, filtered list and the action buttons) and a few small
// state readers. Helpers used here but declared in other parts:
//   internal fun selectedSkusOf(state: MutableState<Set<String>>): Set<String>
//   private fun queryOf(state: MutableState<String>): String
//   internal fun setSelectedSkus(state: MutableState<Set<String>>, set: Set<String>)
//   private fun setQuery(state: MutableState<String>, s: String)

@Composable
private fun BoxWithConstraintsScope.AssortmentSkuDialogContent(
    list: List<AssortmentSku>,
    isSelectable: Boolean,
    onDismiss: () -> Unit,
    selectedState: MutableState<Set<String>>,
    queryState: MutableState<String>,
    onConfirm: (Set<String>) -> Unit
) {
    // The sheet is capped at 85% of the height available to the box, e.g. 800.dp gives 680.dp.
    val sheetMaxHeight = maxHeight * 0.85f

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = sheetMaxHeight)
            .imePadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Заголовок + кнопки
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Выбор препаратов",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Clearing writes to the caller's selectedState right away. Nothing here restores it
            // on cancel or dismiss.
            TextButton(onClick = { setSelectedSkus(selectedState, emptySet()) }) { clearLabel() }
            IconButton(onClick = onDismiss) { closeIcon() }
        }

        // Поиск
        CompactSearch(
            value = queryOf(queryState),
            onValueChange = { setQuery(queryState, it) },
            placeholder = "Название препарата"
        )

        // Инфо: сколько выбрано
        Text("Выбрано: ${selectedSkusOf(selectedState).size}", style = MaterialTheme.typography.labelMedium)

        // The list below is still composed when this message shows.
        if (list.isEmpty()) {
            Text("За этот месяц нет продаж препаратов.")
        }

        // Важно: список даёт прокрутку и занимает всё доступное место
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Matching is a case-insensitive substring test on the sku field only. The query is
            // re-read for every element, and the list is filtered again each time this scope
            // recomposes.
            val filtered = list.filter { it.sku.contains(queryOf(queryState), ignoreCase = true) }
            // The sku is the item key, so entries in list must have unique sku values. LazyColumn
            // rejects duplicate keys, and stable keys keep row identity while the filter changes.
            items(filtered, key = { it.sku }) { sku ->
                AssortmentSkuItem(
                    sku = sku,
                    selectedState = selectedState,
                    enabled = isSelectable
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only calls onDismiss. Changes already written to selectedState stay in place.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { cancelLabel() }
            // The current selection is passed even when isSelectable is false.
            Button(onClick = { onConfirm(selectedSkusOf(selectedState)) }, modifier = Modifier.weight(1f)) {
                confirmLabel()
            }
        }
    }
}

private fun intValueOf(state: State<Int>): Int = state.value

private fun otherIntValueOf(state: State<Int>): Int = state.value

internal fun booleanValueOf(state: State<Boolean>): Boolean = state.value
