package com.dalrilio.pulse

internal suspend fun loadPharmacyCard(
    store: PulseDataStore,
    account: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    key: String,
): PharmacyCardData? =
    store.queryCancellable(account.session, overview) { dao -> pharmacyCardFor(row, key, dao) }

/**
 * A missing point gives null, and its month and SKU data are then never queried.
 */
private fun pharmacyCardFor(row: RepresentativeRow, key: String, dao: OverviewDao): PharmacyCardData? =
    dao.point(
        mrKey = row.mr_key,
        pointKey = key,
    )?.let { point ->
        PharmacyCardData(
            point = point,
            months = dao.pointMonths(
                mrKey = row.mr_key,
                pointKey = key,
            ),
            skuMonths = dao.pointSkuMonths(
                mrKey = row.mr_key,
                pointKey = key,
            ),
        )
    }
