/*
 * Returns the favorite pharmacy keys stored for this user and representative.
 */
package com.dalrilio.pulse

internal suspend fun loadFavorites(favorites: PharmacyPreferences, account: AccountActions, mr: RepresentativeRow): List<String> =
    favorites.favoriteKeys(account.session.userId, mr.mr_key)
