/*
 * Builds the pharmacy list page for a representative and returns the user's favorite keys paired
 * with the rows to show. In favorites mode, rows come from the year's browse index, narrowed by
 * favorites, search and latest month. Otherwise a DAO query filters by selected territories,
 * search, year, month, metric, sort direction and page size. The Compose state holders are only
 * read here, never written.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadPharmacyPage(
    choices: PharmacyPreferences,
    account: AccountActions,
    mr: RepresentativeRow,
    favoritesOnly: Boolean,
    store: PulseDataStore,
    overview: LoadedOverview,
    currentYear: Int,
    monthKey: String,
    filtersState: MutableState<PharmacyFilters>,
    territoriesState: MutableState<List<TerritoryPath>>,
    rubles: Boolean,
    pageSizeState: MutableIntState,
): Pair<List<String>, List<PharmacyListRow>> {
    // Favorite keys are fetched first and returned even when favorites mode is off.
    val favoriteKeys = choices.favoriteKeys(
        account.session.userId,
        mr.mr_key,
    )

    val rows =
        if (favoritesOnly) {
            // With no favorites, the browse index is never loaded and the page is empty.
            if (favoriteKeys.isEmpty()) {
                emptyList()
            } else {
                store.browseIndexCancellable(account.session, overview, mr.mr_key, currentYear)
                    .favorites(
                        keys = favoriteKeys,
                        search = filtersState.value.search,
                        latestMonth = monthKey,
                    )
            }
        } else {
            store.queryCancellable(account.session, overview) { dao ->
                territoryPharmacyRows(
                    territoriesState,
                    filtersState,
                    mr,
                    currentYear,
                    monthKey,
                    rubles,
                    pageSizeState,
                    dao,
                )
            }
        }

    return favoriteKeys to rows
}

private fun territoryPharmacyRows(
    territoriesState: MutableState<List<TerritoryPath>>,
    filtersState: MutableState<PharmacyFilters>,
    mr: RepresentativeRow,
    year: Int,
    monthKey: String,
    rubles: Boolean,
    pageSizeState: MutableIntState,
    dao: OverviewDao,
): List<PharmacyListRow> {
    // An empty list means every territory is selected, so no territory filter is applied.
    val selectedTerritories =
        territoriesState.value.filter {
            // Filter keys that match no known territory are dropped. For example, with 3 known
            // territories and all 3 chosen, no filter is applied; with 2 chosen, only those 2 are
            // queried.
            it.key in filtersState.value.territories
        }.let { selected ->
            if (selected.size == territoriesState.value.size) emptyList() else selected
        }

    // A selection of up to 180, including the empty no-filter case, goes out as one query. A
    // selection of 181 splits into groups of 180 and 1.
    if (selectedTerritories.size <= 180) {
        return queryPharmacyRows(dao, mr, year, monthKey, rubles, filtersState, pageSizeState, selectedTerritories)
    }

    // Large territory selections are queried in chunks and the merged rows are re-sorted.
    return selectedTerritories
        .chunked(180)
        .flatMap { group ->
            queryPharmacyRows(dao, mr, year, monthKey, rubles, filtersState, pageSizeState, group)
        }
        .let { rows ->
            val comparator =
                compareBy<PharmacyListRow> { if (rubles) it.annual_amount else it.annual_quantity }.let { base ->
                    if (filtersState.value.ascending) {
                        base
                    } else {
                        base.reversed()
                    }
                }.thenBy { it.point.name }.thenBy { it.point.address }.thenBy { it.point.pharmacy_key }
            // The sort uses annual amount when rubles is set and annual quantity otherwise. Ties
            // fall back to name, address and pharmacy key, ascending in either direction. Each
            // chunk carries its own limit, so the merged rows can exceed one page.
            rows.sortedWith(comparator)
        }
}

/**
 * The limit is the page size plus one, so a page size of 20 requests 21 rows.
 */
private fun queryPharmacyRows(
    dao: OverviewDao,
    mr: RepresentativeRow,
    year: Int,
    monthKey: String,
    rubles: Boolean,
    filtersState: MutableState<PharmacyFilters>,
    pageSizeState: MutableIntState,
    territories: List<TerritoryPath>,
    favoriteKeys: List<String>? = null,
): List<PharmacyListRow> =
    dao.pharmacyList(
        pharmacyListQuery(
            mr = mr.mr_key,
            search = filtersState.value.search,
            territories = territories,
            year = year,
            monthKey = monthKey,
            rubles = rubles,
            ascending = filtersState.value.ascending,
            limit = pageSizeState.intValue + 1,
            favorites = favoriteKeys,
        )
    )
