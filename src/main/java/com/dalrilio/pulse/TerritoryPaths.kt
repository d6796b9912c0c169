/*
 * Loads a representative's territory paths by key through the store's cancellable query, using the
 * account session and loaded overview.
 */
package com.dalrilio.pulse

internal suspend fun loadTerritoryPaths(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
): List<TerritoryPath> =
    store.queryCancellable(account.session, overview) { dao -> territoriesFor(row, dao) }

private fun territoriesFor(row: RepresentativeRow, dao: OverviewDao) =
    dao.territories(row.mr_key)
