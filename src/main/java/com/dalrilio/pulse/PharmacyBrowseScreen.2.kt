package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Page size the browse list is reset to whenever the filters change.
private const val BROWSE_PAGE_STEP = 50

internal fun readFilters(state: MutableState<PharmacyBrowseFilters>): PharmacyBrowseFilters = state.value

private fun readTerritoryPaths(state: MutableState<List<TerritoryPath>>): List<TerritoryPath> {
    return state.value
}

private fun readSlice(state: MutableState<PharmacyBrowseSlice>): PharmacyBrowseSlice = state.value

private fun readCardData(state: MutableState<PharmacyCardData>): PharmacyCardData = state.value

internal fun readFavoriteKeys(state: MutableState<List<String>>): List<String> = state.value

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String>): String = state.value

private fun readSearchActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLayout(state: MutableState<PharmacySearchLayout>): PharmacySearchLayout = state.value

internal fun readChanging(state: MutableState<Boolean>): Boolean = state.value

private fun setChanging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSearch(state: MutableState<String?>): String? = state.value

private fun readPendingRefresh(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingRefresh(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBreakdowns(state: MutableState<List<AssortmentBreakdown>>): List<AssortmentBreakdown> {
    return state.value
}

/**
 * Stores the current scroll position in the filters so the list can be restored to it later.
 */
internal fun rememberPosition(listState: LazyListState, filtersState: MutableState<PharmacyBrowseFilters>) {
    setFilters(
        filtersState,
        readFilters(filtersState).copy(
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
}

private fun change(
    filtersState: MutableState<PharmacyBrowseFilters>,
    searchState: MutableState<String?>,
    pendingState: MutableState<Boolean>,
    filters: PharmacyBrowseFilters,
) {
    // Paging and scroll always restart at the first page. The open card survives only if skus,
    // allSkus, months, year, territories and search all match the current filters. Any other edit
    // can make the card stale, so it is dropped.
    setFilters(
        filtersState,
        filters.copy(
            loadedRows = BROWSE_PAGE_STEP,
            firstVisibleItemIndex = 0,
            firstVisibleItemScrollOffset = 0,
            card = if (
                filters.skus == readFilters(filtersState).skus &&
                filters.allSkus == readFilters(filtersState).allSkus &&
                filters.months == readFilters(filtersState).months &&
                filters.year == readFilters(filtersState).year &&
                filters.territories == readFilters(filtersState).territories &&
                filters.search == readFilters(filtersState).search
            ) {
                filters.card
            } else {
                null
            },
        ),
    )
    // Clears the pending search text and flags a reload, so the new filters are applied on the
    // next refresh.
    setSearch(searchState, null)
    setPendingRefresh(pendingState, true)
}

internal fun toggle(
    scope: kotlinx.coroutines.CoroutineScope,
    changing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    store: PulseDataStore,
    access: AccountActions,
    overview: LoadedOverview,
    summaries: PharmacyPreferences,
    representative: RepresentativeRow,
    favoriteKeys: MutableState<List<String>>,
    error: MutableState<String>,
    row: PharmacyRow,
) {
    // Ignores the tap while a favorite save is running or the screen is busy. This prevents
    // overlapping saves from racing to write favoriteKeys.
    if (readChanging(changing) || readBusy(busy)) {
        return
    }
    // Set before launching, so a second tap in the same frame already sees the guard.
    setChanging(changing, true)
    scope.launch {
        try {
            // The save runs off the main thread. Its result is written back on the scope's own
            // dispatcher.
            val saved = withContext(Dispatchers.IO) {
                saveFavorites(store, access, overview, summaries, representative, row)
            }
            setFavoriteKeys(favoriteKeys, saved)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            setError(
                error,
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435.",
            )
        } finally {
            // Cleared on success, failure and cancellation alike. Without this, later toggles
            // would stay blocked.
            setChanging(changing, false)
        }
    }
}
