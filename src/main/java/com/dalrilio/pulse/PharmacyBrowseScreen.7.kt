package com.dalrilio.pulse

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

fun LazyListScope.pharmacyList(
    pointsState: State<List<AssortmentPoint>>,
    totalState: State<AssortmentTotal>,
    listState: LazyListState,
    filtersState: MutableState<PharmacyBrowseFilters>,
    loadingMoreState: MutableState<Boolean>,
    itemContent: @Composable LazyItemScope.(AssortmentPoint) -> Unit,
) {
    val points = pointsState.value
    items(
        items = points,
        key = { point -> point.point.pharmacy_key },
    ) { point ->
        itemContent(point)
    }
    // Offer more rows while the loaded page is smaller than the total and nothing is loading.
    if (pointsState.value.size < totalState.value.pharmacy_count && !loadingMoreState.value) {
        item {
            loadMoreItem(listState, totalState, filtersState)
        }
    }
}

@Composable
fun LazyItemScope.loadMoreItem(
    listState: LazyListState,
    totalState: State<AssortmentTotal>,
    filtersState: MutableState<PharmacyBrowseFilters>,
) {
    OutlinedButton(
        onClick = remember(listState, totalState) {
            {
                // Runs before the filters change, so it sees the list state as it was before the
                // larger page reloads.
                rememberPosition(listState, filtersState)
                filtersState.value = filtersState.value.copy(
                    pageSize = min(totalState.value.pharmacy_count, filtersState.value.pageSize + 50L).toInt(),
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Load more") }
}

@Composable
fun PharmacyBrowseItem(
    cardDataState: MutableState<PharmacyCardData?>,
    filtersState: MutableState<PharmacyBrowseFilters>,
    row: RepresentativeRow,
    scope: CoroutineScope,
    store: PulseDataStore,
    accountActions: AccountActions,
    overview: LoadedOverview,
    preferences: PharmacyPreferences,
    pageIndexState: State<Int>,
    pageOffsetState: State<Int>,
    pageReadyState: State<Boolean>,
    rowsState: State<List<OverviewRow>>,
    onRangeFilterState: State<(Int, Int) -> Unit>,
    onSliderFilterState: State<(Boolean) -> Unit>,
    selectedState: MutableState<List<String>>,
    togglingState: MutableState<Boolean>,
    toggleMessageState: MutableState<String>,
    toggleFlagState: MutableState<Boolean>,
    filterEnabledState: State<Boolean>,
) {
    // Only the card whose key matches the selected card is shown; otherwise a progress bar.
    val cardData = cardDataState.value?.takeIf { it.point.pharmacy_key == filtersState.value.card }
    if (cardData != null) {
        PharmacyCard(
            data = cardData,
            pageIndex = pageIndexState.value,
            pageOffset = pageOffsetState.value,
            pageReady = pageReadyState.value,
            rows = rowsState.value,
            representativeName = row.name,
            selected = selectedState.value.contains(cardData.point.pharmacy_key),
            canEdit = !togglingState.value,
            onRangeFilter = onRangeFilterState.value,
            onSliderFilter = onSliderFilterState.value,
            onResetFilter = remember {
                { filtersState.value = filtersState.value.copy(card = null) }
            },
            onTogglePharmacy = remember(scope, store, accountActions, overview, row, preferences, cardData) {
                {
                    toggle(
                        scope, togglingState, toggleMessageState, store, accountActions, overview, preferences,
                        row, selectedState, toggleFlagState, cardData.point,
                    )
                }
            },
            filterEnabled = !filterEnabledState.value,
        )
    } else {
        // Also shown when loaded data belongs to a card other than the one selected.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

fun closeCard(filtersState: MutableState<PharmacyBrowseFilters>) {
    filtersState.value = filtersState.value.copy(card = null)
}

fun dismissTerritorySheet(territorySheetOpenState: MutableState<Boolean>) {
    territorySheetOpenState.value = false
}

fun selectTerritories(
    status: DataStatus,
    filtersState: MutableState<PharmacyBrowseFilters>,
    queryState: MutableState<String>,
    reloadState: MutableState<Boolean>,
    territorySheetOpenState: MutableState<Boolean>,
    territories: Set<String>,
) {
    // The territory source is told only when status has one. The filters change either way.
    status.territory?.select?.invoke(territories)
    // change applies the new territories; the sheet closes afterwards.
    change(filtersState, queryState, reloadState, filtersState.value.copy(territories = territories))
    territorySheetOpenState.value = false
}

fun dismissSkuSheet(skuSheetOpenState: MutableState<Boolean>) {
    skuSheetOpenState.value = false
}

fun selectSkus(
    filtersState: MutableState<PharmacyBrowseFilters>,
    queryState: MutableState<String>,
    reloadState: MutableState<Boolean>,
    skuSheetOpenState: MutableState<Boolean>,
    skuAll: Boolean,
    skus: Set<String>,
) {
    // skus and skuAll are replaced together so they never disagree.
    change(filtersState, queryState, reloadState, filtersState.value.copy(skus = skus, skuAll = skuAll))
    skuSheetOpenState.value = false
}

fun dismissMonthSheet(monthSheetOpenState: MutableState<Boolean>) {
    monthSheetOpenState.value = false
}

fun selectMonths(
    filtersState: MutableState<PharmacyBrowseFilters>,
    queryState: MutableState<String>,
    reloadState: MutableState<Boolean>,
    monthSheetOpenState: MutableState<Boolean>,
    monthOffset: Int,
    months: Set<String>,
) {
    // Offset and chosen months are replaced together.
    change(filtersState, queryState, reloadState, filtersState.value.copy(monthOffset = monthOffset, months = months))
    monthSheetOpenState.value = false
}
