/*
 * Toggles a pharmacy in the user's favorites for a representative and returns the updated favorite
 * keys.
 */
package com.dalrilio.pulse

internal suspend fun toggleFavoritePharmacy(
    store: PulseDataStore,
    account: AccountActions,
    loaded: LoadedOverview,
    favorites: PharmacyPreferences,
    mr: RepresentativeRow,
    point: PharmacyRow,
): List<String> {
    // Throws IllegalStateException unless the permission query yields exactly 1, so nothing is
    // toggled otherwise.
    check(store.queryCancellable(account.session, loaded) {
        it.permitsPoint(mr.mr_key, point.pharmacy_key)
    } == 1)
    favorites.toggle(account.session.userId, mr.mr_key, point.pharmacy_key)
    return favorites.favoriteKeys(account.session.userId, mr.mr_key)
}
