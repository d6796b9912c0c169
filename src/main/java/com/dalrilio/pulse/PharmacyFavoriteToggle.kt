package com.dalrilio.pulse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds all the shared state that toggleFavorite needs, so one handler can be built per pharmacy row.
 */
class PharmacyFavoriteToggle(private val point: PharmacyRow, private val scope: CoroutineScope, private val changingState: MutableState<Boolean>, private val busyState: MutableState<Boolean>, private val store: PulseDataStore, private val account: AccountActions, private val loaded: LoadedOverview, private val favorites: PharmacyPreferences, private val mr: RepresentativeRow, private val favoriteKeysState: MutableState<List<String>>, private val errorState: MutableState<String?>) : () -> Unit {
    override fun invoke() { toggleFavorite(scope, changingState, busyState, store, account, loaded, favorites, mr, favoriteKeysState, errorState, point) }
}
