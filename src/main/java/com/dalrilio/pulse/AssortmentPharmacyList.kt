package com.dalrilio.pulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.pharmacyList(
    state: MutableState<List<AssortmentPoint>>,
    state1: LazyListState,
    state2: State<Int>,
    state3: MutableState<AssortmentFilters>,
    state4: MutableState<Boolean>,
    scope: CoroutineScope,
    store: PulseDataStore?,
    actions: AccountActions?,
    overview: LoadedOverview?,
    row: RepresentativeRow,
    preferences: PharmacyPreferences?,
    state5: State<Int>,
    state6: MutableState<Set<String>>,
    state7: MutableState<Boolean>,
    state8: MutableState<Function2<Int, Int, Unit>>,
    state9: MutableState<Function1<Boolean, Unit>>,
    state10: MutableState<PharmacyCardData?>,
    state11: MutableState<AssortmentTotal>,
) {
    val value = pharmacies(state)
    // Compose lazy lists require unique keys, so two points with the same pharmacy_key would fail
    // here.
    items(value, key = { it.point.pharmacy_key }) { value1 ->
        pharmacyItem(value1, state1, state2, state3, state4, scope, store, actions, overview, row, preferences, state5, state6, state7, state8, state9, state10)
    }
    // The load-more row appears only while fewer pharmacies are shown than the total and no load
    // is running. This keeps the button from asking for another page mid-load.
    if (pharmacies(state).size < assortmentTotal(state11).pharmacy_count && !isLoading(state4)) {
        item { -> LoadMoreItem(state1, state3, state11) }
    }
}

@Composable
private fun PharmacyCardRow(
    state: MutableState<AssortmentFilters>,
    state1: MutableState<PharmacyCardData?>,
    row: RepresentativeRow,
    scope: CoroutineScope,
    store: PulseDataStore?,
    actions: AccountActions?,
    overview: LoadedOverview?,
    preferences: PharmacyPreferences?,
    state2: State<Int>,
    state3: State<Int>,
    state4: State<Boolean>,
    state5: State<List<OverviewRow>>,
    state6: MutableState<Set<String>>,
    state7: MutableState<Boolean>,
    state8: State<Function2<Int, Int, Unit>>,
    state9: State<Function1<Boolean, Unit>>,
    state10: MutableState<PharmacyCardData?>,
    state11: MutableState<Boolean>,
    state12: State<Boolean>,
    it: String,
) {
    val value =
        selectedCard(state1)?.takeIf { it.point.pharmacy_key == assortmentFilters(state).card }
    if (value != null) {
        // Remembered so PharmacyCard gets the same close callback on every recomposition.
        val remember = remember { -> { clearCard(state) } }
        // Rebuilt only when one of these inputs changes. The MutableState holders are passed as
        // stable references and are read when the action runs.
        val remember1 = remember(value, scope, store, actions, overview, preferences, row) { -> { pharmacyCardPanel(value, scope, state7, state10, store, actions, overview, preferences, row, state6, state11) } }
        PharmacyCard(
            point = value,
            sales = salesRank(state2),
            planned = plannedOrdersRank(state3),
            favorite = isFavorite(state4),
            rows = overviewRows(state5),
            managerName = row.name,
            selected = selectedKeys(state6).contains(value.point.pharmacy_key),
            showDelivery = !isExpanded(state7),
            setSelected = setSelected(state8),
            onFavoriteChange = onFavoriteChange(state9),
            onClose = remember,
            onAction = remember1,
            compact = !isCardCollapsed(state12),
        )
    } else {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
