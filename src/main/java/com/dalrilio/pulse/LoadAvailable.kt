/*
 * Fetches the browse index for this representative, using the year read from the filters state at
 * call time.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal suspend fun loadAvailable(store: PulseDataStore, account: AccountActions, overview: LoadedOverview, mr: RepresentativeRow, filtersState: MutableState<PharmacyBrowseFilters>,): PharmacyBrowseIndex =
    store.browseIndexCancellable(
        account.session,
        overview,
        mr.mr_key,
        filtersState.value.year,
    )
