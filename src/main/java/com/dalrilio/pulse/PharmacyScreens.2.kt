package com.dalrilio.pulse

suspend fun togglePharmacyPermit(store: PulseDataStore,
                                 account: AccountActions,
                                 overview: LoadedOverview,
                                 choices: PharmacyPreferences,
                                 mr: RepresentativeRow,
                                 point: PharmacyRow) {
    val result = store.queryCancellable(account.session, overview) { dao: OverviewDao ->
        dao.permitsPoint(mr.mr_key, point.pharmacy_key)
    }
    // Throws IllegalStateException unless the query returned exactly 1, so the preference toggle
    // below only runs after that.
    check(result == 1)
    choices.toggle(account.session.userId, mr.mr_key, point.pharmacy_key)
}
