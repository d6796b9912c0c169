/*
 * Loads one assortment page for an MR and month inside one store query: the SKU catalog, the top
 * pharmacy rows and their totals. loadExpanded narrows one pharmacy's breakdown by the same chosen
 * SKUs.
 */
package com.dalrilio.pulse

/**
 * The catalog is always read; points and totals stay empty or zero until at least one SKU is
 * chosen.
 */
internal suspend fun loadAssortmentPage(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    mr: RepresentativeRow,
    monthKey: String,
    filters: AssortmentFilters,
    paths: List<TerritoryPath>,
    rubles: Boolean
): Triple<List<AssortmentSku>, List<AssortmentPoint>, AssortmentTotal> = store.query(account.session, overview) { dao ->
    val catalog = dao.assortmentCatalog(assortmentCatalogQuery(mr.mr_key, monthKey))
    // Selected keys missing from paths are dropped, so stale selections do not affect the
    // all-selected check.
    val selected = paths.filter { it.key in filters.territories }
    // Selected territories are queried in batches of 180; a single empty batch means no territory filter.
    val batches = if (selected.isEmpty() || selected.size == paths.size) listOf(emptyList<TerritoryPath>()) else selected.chunked(180)
    val points = if (filters.skus.isEmpty()) emptyList() else {
        // Each batch returns its own top pageSize + 1 rows, so three batches can yield up to 3 ×
        // (pageSize + 1) rows.
        val unsortedPoints = buildList {
            batches.forEach { batch ->
                addAll(
                    dao.assortmentPoints(
                        assortmentQuery(
                            mr.mr_key, monthKey, filters.skus, batch, filters.search, rubles, filters.ascending, filters.pageSize + 1
                        )
                    )
                )
            }
        }
        // Batches are ordered only within themselves, so rows are re-sorted together, with name,
        // address and key as tie-breakers, then cut to pageSize.
        unsortedPoints
            .sortedWith(
                compareBy<AssortmentPoint> { if (rubles) it.amount else it.quantity }
                    .let { order -> if (filters.ascending) order else order.reversed() }
                    .thenBy { it.point.name }
                    .thenBy { it.point.address }
                    .thenBy { it.point.pharmacy_key }
            )
            .take(filters.pageSize)
    }
    // Totals are summed per batch and merged.
    Triple(catalog, points, if (filters.skus.isEmpty()) AssortmentTotal(0, 0, 0, null, null) else mergeAssortmentTotals(batches.map { batch ->
        dao.assortmentTotal(assortmentQuery(mr.mr_key, monthKey, filters.skus, batch, filters.search, rubles, filters.ascending, summary = true))
    }))
}

/**
 * The per-SKU figures of one pharmacy for the month, narrowed to the chosen SKUs: the rows an
 * expanded table row shows.
 */
internal suspend fun loadExpanded(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    mr: RepresentativeRow,
    key: String,
    monthKey: String,
    filters: AssortmentFilters,
): List<AssortmentBreakdown> = store.queryCancellable(account.session, overview) { dao ->
    dao.assortmentBreakdown(assortmentBreakdownQuery(mr.mr_key, key, monthKey, filters.skus))
}
