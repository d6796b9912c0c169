/*
 * Builds the browse index for the snapshot's year, then narrows it by the whole snapshot.
 */
package com.dalrilio.pulse

internal suspend fun loadSlice(store: PulseDataStore, account: AccountActions, loaded: LoadedOverview, mr: RepresentativeRow, snapshot: PharmacyBrowseFilters,): PharmacyBrowseSlice =
    store.browseIndexCancellable(account.session, loaded, mr.mr_key, snapshot.year)
        .slice(snapshot)
