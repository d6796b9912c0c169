/*
 * Two modal bottom-sheet pickers filter pharmacy sales: one by product (SKU), one by year and
 * months. Each copies its incoming selection into remembered draft state, changes only that draft
 * while the user taps, and passes it out through apply only when the confirm button is pressed.
 * Cancel, the close icon and swiping the sheet away all call dismiss, which drops the draft. Both
 * sheets are capped at 85% of the screen height and give the list the remaining weight, so the
 * list scrolls while the header and buttons stay in view. Both draw their rows with CheckboxRow
 * and separate them with PharmacyListDivider.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide

/**
 * Lets the user pick SKUs in one of two modes: the all flag means every SKU with an empty key set,
 * otherwise keys holds the explicit picks. apply receives the flag and the set. The set is always
 * empty when the flag is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PharmacySkuDialog(
    options: List<AssortmentSku>,
    allSkus: Boolean,
    selected: Set<String>,
    rubles: Boolean,
    dismiss: () -> Unit,
    detail: ((AssortmentSku) -> String)? = null,
    apply: (Boolean, Set<String>) -> Unit
) {
    // remember reads allSkus and selected only on first composition, so new parameter values while
    // the sheet is open do not reset the draft.
    var all by remember { mutableStateOf(allSkus) }
    var keys by remember { mutableStateOf(selected) }
    var search by remember { mutableStateOf("") }
    // screenHeightDp is in dp, so on a 800dp-tall screen the sheet content is capped at 680dp.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.85f
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true
        ),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = sheetHeight)
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Выбор препаратов",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // Reset returns to the all state in the same way as checking the "all" row. It
                // leaves the search text as it is.
                TextButton({
                    all = true
                    keys = emptySet()
                }, content = PharmacyFilterDialogsContent.resetLabel)
                IconButton(dismiss, content = PharmacyFilterDialogsContent.closeSkuPickerIcon)
            }
            CompactSearch(search, { search = it }, "Название препарата")
            // Turning the all row off also clears keys, so the user starts from nothing picked and
            // the apply button stays disabled until a row is checked.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = all,
                        role = Role.Checkbox,
                        onValueChange = {
                            all = it
                            keys = emptySet()
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(all, null)
                Text("Все препараты", style = MaterialTheme.typography.bodyMedium)
            }
            // The count includes picks that the current search hides, because filtering never
            // removes anything from keys.
            if (!all) {
                Text(
                    "Выбрано: ${keys.size}",
                    style = MaterialTheme.typography.labelMedium
                )
            }
            if (options.isEmpty()) {
                Text("За этот период нет продаж препаратов.")
            }
            LazyColumn(Modifier.weight(1f)) {
                // Filtering runs inside the list builder on each recomposition. An empty search
                // matches every SKU because every string contains "".
                val visible = options.filter { item ->
                    item.sku.contains(search, ignoreCase = true)
                }
                // The SKU is the lazy-list key, so options must not contain the same SKU twice or
                // Compose rejects the duplicate key.
                items(visible, key = { it.sku }) { item ->
                    val detailText = detail?.invoke(item)
                    // In all mode every row shows as checked whatever keys holds.
                    CheckboxRow(
                        item.sku,
                        if (all) true else item.sku in keys,
                        if (detailText.isNullOrBlank()) {
                            // A blank or null detail text falls back to the row's total, using the
                            // amount when rubles is set and the quantity otherwise.
                            measureWithUnit(if (rubles) item.amount else item.quantity, rubles)
                        } else {
                            detailText
                        },
                        compact = true
                    ) {
                        // Tapping a row while all is on leaves only that row picked. For example,
                        // with 5 SKUs shown checked, tapping one sets all to false, and since keys
                        // is empty the SKU is added, giving a set of 1.
                        all = false
                        keys = if (item.sku in keys) {
                            keys - item.sku
                        } else {
                            keys + item.sku
                        }
                    }
                    PharmacyListDivider()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    dismiss,
                    Modifier.weight(1f).heightIn(min = 48.dp)
                ) {
                    Text("Отмена")
                }
                // Apply is disabled for an explicit empty selection, so apply never receives false
                // with an empty set. The button does not call dismiss itself.
                Button(
                    { apply(all, if (all) emptySet() else keys) },
                    Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = all || keys.isNotEmpty()
                ) {
                    Text("Применить")
                }
            }
        }
    }
}

/**
 * Picks a year and a set of month indices, working on a draft as the SKU picker does. The draft
 * keeps no link between the two: changing the year keeps the months already checked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PharmacyPeriodDialog(
    year: Int,
    months: Set<Int>,
    maxYear: Int,
    dismiss: () -> Unit,
    apply: (Int, Set<Int>) -> Unit
) {
    // The starting year is shown even when it is neither maxYear nor maxYear - 1. It changes only
    // once the user picks from the menu.
    var selectedYear by remember { mutableIntStateOf(year) }
    var selectedMonths by remember { mutableStateOf(months) }
    var expanded by remember { mutableStateOf(false) }
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.85f
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true
        ),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = sheetHeight)
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Выбор месяцев",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                IconButton(dismiss, content = PharmacyFilterDialogsContent.closeMonthPickerIcon)
            }
            Box {
                OutlinedButton(
                    { expanded = true },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) {
                    Text(selectedYear.toString())
                    Icon(
                        Lucide.ChevronDown,
                        null,
                        Modifier.size(18.dp)
                    )
                }
                // Choosing a year closes the menu. Tapping outside it closes the menu through
                // onDismissRequest without changing the year.
                DropdownMenu(expanded, { expanded = false }) {
                    // Offers the latest year and the one before it
                    (maxYear downTo maxYear - 1).forEach { value ->
                        DropdownMenuItem(
                            { Text(value.toString()) },
                            {
                                selectedYear = value
                                expanded = false
                            }
                        )
                    }
                }
            }
            // The all row counts as checked only when exactly 12 months are picked. Checking it
            // fills indices 0 to 11, and unchecking it empties the set, so apply is then disabled.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = selectedMonths.size == 12,
                        role = Role.Checkbox,
                        onValueChange = {
                            selectedMonths = if (it) (0 until 12).toSet() else emptySet()
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(selectedMonths.size == 12, null)
                Text("Все месяцы")
            }
            LazyColumn(Modifier.weight(1f)) {
                // Months are 0-based indices 0..11 and index monthNames directly, so that
                // list needs at least twelve entries.
                val monthItems = (0 until 12).toList()
                // Each month index is its own stable key, so the twelve rows keep their identity
                // between recompositions.
                items(monthItems, key = { it }) { month ->
                    CheckboxRow(
                        monthNames[month],
                        month in selectedMonths,
                        modifier = Modifier.heightIn(min = 46.dp),
                        compact = true
                    ) {
                        selectedMonths = if (month in selectedMonths) {
                            selectedMonths - month
                        } else {
                            selectedMonths + month
                        }
                    }
                    PharmacyListDivider()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    dismiss,
                    Modifier.weight(1f).heightIn(min = 48.dp)
                ) {
                    Text("Отмена")
                }
                // The year is always sent, but the button requires at least one month, so apply
                // never gets an empty set.
                Button(
                    { apply(selectedYear, selectedMonths) },
                    Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = selectedMonths.isNotEmpty()
                ) {
                    Text("Применить")
                }
            }
        }
    }
}

/**
 * A checkbox row of a picker: the whole row toggles, detail shows under the text.
 */
@Composable
private fun CheckboxRow(
    text: String,
    checked: Boolean,
    detail: String? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The whole row is one toggleable target with the checkbox role, so a tap anywhere on it
    // counts and accessibility services read it as a single checkbox. onClick ignores the new
    // value, so the caller flips its own state.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onClick() }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange leaves the checkbox for display only, so taps reach the row's
        // toggleable and are not handled twice.
        Checkbox(checked, null)
        // compact trims the vertical padding from 8dp to 4dp, and the row still keeps its 48dp
        // minimum height.
        Column(Modifier.weight(1f).padding(vertical = if (compact) 4.dp else 8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            detail?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * Gives both pickers one divider colour, taken from the theme's outlineVariant.
 */
@Composable
private fun PharmacyListDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
