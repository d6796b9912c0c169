/*
 * Loads the per-SKU assortment breakdown for one pharmacy of a representative, through the store's
 * cancellable query.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.State

/**
 * Returns an empty list unless permitsPoint gives 1 for this representative and key. The SKU set
 * is read only when the query runs.
 */
suspend fun queryBreakdown(store: PulseDataStore, account: AccountActions, loaded: LoadedOverview, row: RepresentativeRow, key: String, selectedPeriods: List<String>, breakdownSkus: State<Set<String>>): List<AssortmentBreakdown> = store.queryCancellable(account.session, loaded) { dao -> if (dao.permitsPoint(row.mr_key, key) == 1) dao.assortmentBreakdown(pharmacySliceBreakdownQuery(row.mr_key, key, selectedPeriods, breakdownSkus.value)) else emptyList() }
