/*
 * Loads the detail card for one pharmacy key under a representative. The DAO reads run inside the
 * store's cancellable query, using the account session and the loaded overview.
 */
package com.dalrilio.pulse

internal suspend fun loadPharmacyCard(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    key: String,
): PharmacyCardData? =
    store.queryCancellable(account.session, overview) { dao -> pharmacyCardFor(row, key, dao) }

/** The card read as the browse screen calls it. */
internal suspend fun PharmacyCardData.Companion.load(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    key: String,
): PharmacyCardData? = loadPharmacyCard(store, account, overview, row, key)

/**
 * A missing point yields null, and the month and per-SKU month queries run only after a point is
 * found. All three reads use the same representative key and pharmacy key.
 */
private fun pharmacyCardFor(row: RepresentativeRow, key: String, dao: OverviewDao): PharmacyCardData? =
    dao.point(
        mr = row.mr_key,
        key = key,
    )?.let { point ->
        PharmacyCardData(
            point = point,
            months = dao.pointMonths(
                mr = row.mr_key,
                key = key,
            ),
            skuMonths = dao.pointSkuMonths(
                mr = row.mr_key,
                key = key,
            ),
        )
    }
