/*
 * Checks through a store query that the representative may access the pharmacy, then flips its
 * favorite mark for the current user and returns the updated favorite keys. The check throws
 * IllegalStateException before anything changes if the query returns anything other than 1.
 */
package com.dalrilio.pulse

fun toggleFavoritePoint(store: PulseDataStore, account: AccountActions, loaded: LoadedOverview, favorites: PharmacyPreferences, mr: RepresentativeRow, point: PharmacyRow): List<String> { val allowed = store.query(account.session, loaded) { it.permitsPoint(mr.mr_key, point.pharmacy_key) }; check(allowed == 1); favorites.toggle(account.session.userId, mr.mr_key, point.pharmacy_key); return favorites.favoriteKeys(account.session.userId, mr.mr_key) }
