package com.dalrilio.pulse

// Read every pharmacy favorited by this MR.
internal suspend fun loadFavoriteKeys(
    favorites: PharmacyPreferences,
    account: AccountActions,
    mr: RepresentativeRow
): List<String> = favorites.favoriteKeys(account.session.userId, mr.mr_key)
