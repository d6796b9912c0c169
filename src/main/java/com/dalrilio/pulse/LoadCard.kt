/*
 * Loads one pharmacy's card, made of its point plus monthly and per-SKU monthly rows, inside one
 * store query.
 */
package com.dalrilio.pulse

internal suspend fun loadCard(store: PulseDataStore, account: AccountActions, overview: LoadedOverview, mr: RepresentativeRow, key: String,): PharmacyCardData? =
    store.queryCancellable(account.session, overview) { dao ->
        val point = dao.point(mr.mr_key, key) ?: return@queryCancellable null
        PharmacyCardData(
            point,
            dao.pointMonths(mr.mr_key, key),
            dao.pointSkuMonths(mr.mr_key, key),
        )
    }
