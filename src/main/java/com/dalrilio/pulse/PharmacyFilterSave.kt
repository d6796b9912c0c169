/*
 * Persists the current pharmacy filters under the session's user id and the representative's key.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal fun saveFilterPreferences(
    choices: PharmacyPreferences,
    account: AccountActions,
    mr: RepresentativeRow,
    filtersState: MutableState<PharmacyFilters>,
) {
    choices.save(account.session.userId, mr.mr_key, filtersState.value)
}
