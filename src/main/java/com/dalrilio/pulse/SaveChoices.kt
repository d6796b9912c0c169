/*
 * Persists the current filter choices, keyed by user and representative.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal suspend fun saveChoices(choices: PharmacyBrowsePreferences, account: AccountActions, mr: RepresentativeRow, filtersState: MutableState<PharmacyBrowseFilters>,) {
    // Saves whatever value the state holds at this moment.
    choices.save(account.session.userId, mr.mr_key, filtersState.value)
}
