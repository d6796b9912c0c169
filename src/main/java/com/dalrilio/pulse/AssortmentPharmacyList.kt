/*
 * Builds the pharmacy part of the assortment screen. A lazy-list extension emits one keyed row per
 * pharmacy, followed by an optional load-more row, and a composable shows the open pharmacy card.
 * Both take their state as MutableState and State holders and read them through small accessor
 * calls, so every row and the card share the same filters, loading flag, totals and selection. The
 * card row only draws when filtersState names the same pharmacy that cardState holds.
 */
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

/**
 * Every row gets the same holders as pharmacyItem arguments, so a change in one holder is seen by
 * all rows. The load-more row is added after the items, and only when the check below passes.
 */
private fun LazyListScope.pharmacyList(
    pointsState: MutableState<List<AssortmentPoint>>,
    listState: LazyListState,
    state2: State<Int>,
    filtersState: MutableState<AssortmentFilters>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    store: PulseDataStore?,
    actions: AccountActions?,
    overview: LoadedOverview?,
    row: RepresentativeRow,
    preferences: PharmacyPreferences?,
    state5: State<Int>,
    state6: MutableState<Set<String>>,
    state7: MutableState<Boolean>,
    state8: MutableState<(Int, Int) -> Unit>,
    state9: MutableState<(Boolean) -> Unit>,
    state10: MutableState<PharmacyCardData?>,
    totalState: MutableState<AssortmentTotal>,
) {
    val points = pharmacies(pointsState)
    // Compose lazy lists require unique keys, so two points with the same pharmacy_key would fail
    // here.
    items(points, key = { it.point.pharmacy_key }) { point ->
        pharmacyItem(point, listState, state2, filtersState, loadingState, scope, store, actions, overview, row, preferences, state5, state6, state7, state8, state9, state10)
    }
    // The load-more row appears only while fewer pharmacies are shown than the total and no load
    // is running. This keeps the button from asking for another page mid-load.
    if (pharmacies(pointsState).size < assortmentTotal(totalState).pharmacy_count && !isLoading(loadingState)) {
        // For example, 50 pharmacies shown of a pharmacy_count of 120, with no load running, adds
        // the row. At 120 of 120, or at any count while loading, the row is left out.
        item { LoadMoreItem(listState, filtersState, totalState) }
    }
}

/**
 * Draws the card for the pharmacy named by the filters, feeding PharmacyCard values read from the
 * rank, favorite, rows and selection holders. Otherwise it falls back to a progress bar.
 */
@Composable
private fun PharmacyCardRow(
    filtersState: MutableState<AssortmentFilters>,
    cardState: MutableState<PharmacyCardData?>,
    row: RepresentativeRow,
    scope: CoroutineScope,
    store: PulseDataStore?,
    actions: AccountActions?,
    overview: LoadedOverview?,
    preferences: PharmacyPreferences?,
    salesRankState: State<Int>,
    plannedRankState: State<Int>,
    favoriteState: State<Boolean>,
    overviewRowsState: State<List<OverviewRow>>,
    selectedKeysState: MutableState<Set<String>>,
    expandedState: MutableState<Boolean>,
    onSelectState: State<(Int, Int) -> Unit>,
    onFavoriteChangeState: State<(Boolean) -> Unit>,
    state10: MutableState<PharmacyCardData?>,
    state11: MutableState<Boolean>,
    cardCollapsedState: State<Boolean>,
    it: String,
) {
    // Card data for another pharmacy is dropped. If the filters name "B2" while cardState still
    // holds "A1", card is null and the progress bar shows.
    val card =
        selectedCard(cardState)?.takeIf { it.point.pharmacy_key == assortmentFilters(filtersState).card }
    if (card != null) {
        // Remembered so PharmacyCard gets the same close callback on every recomposition.
        val onClose = remember { { clearCard(filtersState) } }
        // Rebuilt only when one of these inputs changes. The MutableState holders are passed as
        // stable references and are read when the action runs.
        val onAction = remember(card, scope, store, actions, overview, preferences, row) { { pharmacyCardPanel(card, scope, expandedState, state10, store, actions, overview, preferences, row, selectedKeysState, state11) } }
        // Two flags are inverted: showDelivery is true while expandedState is false, and compact
        // is true while cardCollapsedState is false.
        PharmacyCard(
            point = card,
            sales = salesRank(salesRankState),
            planned = plannedOrdersRank(plannedRankState),
            favorite = isFavorite(favoriteState),
            rows = overviewRows(overviewRowsState),
            managerName = row.name,
            selected = selectedKeys(selectedKeysState).contains(card.point.pharmacy_key),
            showDelivery = !isExpanded(expandedState),
            setSelected = readOnSelect(onSelectState),
            onFavoriteChange = onFavoriteChange(onFavoriteChangeState),
            onClose = onClose,
            onAction = onAction,
            compact = !isCardCollapsed(cardCollapsedState),
        )
    } else {
        // This stays until cardState holds data whose pharmacy_key equals the card key in the
        // filters.
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
