package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal fun clearManufacturerInList(state: MutableState<AssortmentFilters>): Unit {
    // Only the manufacturer filter is cleared, and the other fields are copied unchanged.
    state.value = state.value.copy(manufacturer = null)
    return Unit
}

internal fun togglePharmacyPoint(
    data: PharmacyCardData,
    scope: CoroutineScope,
    filters: MutableState<AssortmentFilters>,
    query: MutableState<String>,
    store: PulseDataStore,
    actions: AccountActions,
    overview: LoadedOverview,
    preferences: PharmacyPreferences,
    row: RepresentativeRow,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>
): Unit {
    // Only the point from the card is passed on, and the rest of the card data is not used.
    toggle(scope, filters, query, store, actions, overview, preferences, row, firstFlag, secondFlag, data.point)
    return Unit
}

internal fun clearManufacturerFilter(state: MutableState<AssortmentFilters>): Unit {
    state.value = state.value.copy(manufacturer = null)
    return Unit
}

internal fun dismissCompetitorSkuDialog(state: MutableState<Boolean>): Unit {
    state.value = false
    return Unit
}

internal fun applyCompetitorSkus(
    filters: MutableState<AssortmentFilters>,
    scope: CoroutineScope,
    query: MutableState<String>,
    listState: LazyListState,
    dialog: MutableState<Boolean>,
    skus: Set<String>
): Unit {
    // Only competitorSkus is replaced; every other filter keeps its value. The dialog closes after
    // change has been called.
    change(scope, filters, query, listState, filters.value.copy(competitorSkus = skus))
    dialog.value = false
    return Unit
}

internal fun dismissSkuDialog(state: MutableState<Boolean>): Unit {
    state.value = false
    return Unit
}

internal fun applySkus(
    filters: MutableState<AssortmentFilters>,
    scope: CoroutineScope,
    query: MutableState<String>,
    listState: LazyListState,
    dialog: MutableState<Boolean>,
    skus: Set<String>
): Unit {
    // Only skus is replaced, so the manufacturer and competitor filters stay as they were.
    change(scope, filters, query, listState, filters.value.copy(skus = skus))
    dialog.value = false
    return Unit
}

@Composable
private fun AssortmentHeading(rubles: Boolean, onRubles: (Boolean) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Narrow screens and large font scales stack the title above the unit selector.
        val stacked = maxWidth < 310.dp || LocalDensity.current.fontScale > 1.3f
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Ассортимент", fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
                UnitSegment(rubles, onRubles)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title shrink before the selector does.
                Text(
                    "Ассортимент",
                    Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 1
                )
                // The selector keeps a fixed 160dp, and the title takes the remaining width on a
                // single line.
                UnitSegment(rubles, onRubles, Modifier.width(160.dp))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AssortmentSkuDialog(options: List<AssortmentSku>, selected: Set<String>, rubles: Boolean, dismiss: () -> Unit, apply: (Set<String>) -> Unit) {
    // Seeded from selected only on first composition, so ticks stay local to the sheet until apply
    // runs, and later changes to selected do not reset them.
    val picked = remember { mutableStateOf(selected) }
    // The search text starts empty every time the sheet enters composition.
    val query = remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            SkuDialogBody(options, rubles, dismiss, picked, query, apply)
        }
    }
}

internal fun selectedSkus(mutableState: MutableState<Set<String>>): Set<String> {
    return mutableState.value;
}

private fun skuSearchQuery(mutableState: MutableState<String>): String {
    return mutableState.value;
}
