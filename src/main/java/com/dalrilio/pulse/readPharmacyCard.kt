package com.dalrilio.pulse

// Read pharmacy details from the MR-scoped local dataset.
internal suspend fun readPharmacyCard(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    mr: RepresentativeRow,
    key: String
): PharmacyCardData? = store.query(account.session, overview) { dao ->
    dao.point(mr.mr_key, key)?.let { point ->
        PharmacyCardData(point, dao.pointMonths(mr.mr_key, key), dao.pointSkuMonths(mr.mr_key, key))
    }
}
