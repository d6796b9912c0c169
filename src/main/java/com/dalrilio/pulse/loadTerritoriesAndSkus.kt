package com.dalrilio.pulse

// Territories and known SKUs available to this MR.
internal suspend fun loadTerritoriesAndSkus(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    mr: RepresentativeRow
): Pair<List<TerritoryPath>, Set<String>> = store.query(account.session, overview) { dao ->
    dao.territories(mr.mr_key) to dao.knownSkus(mr.mr_key).toSet()
}
