package com.dalrilio.pulse

internal suspend fun loadAvailableTerritories(
    store: PulseDataStore,
    session: PulseSession,
    overview: LoadedOverview,
    row: RepresentativeRow,
) = store.queryCancellable(session, overview) { dao -> dao.territories(row.mr_key) }
