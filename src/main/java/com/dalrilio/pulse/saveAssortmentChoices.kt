/*
 * Saves the current assortment filters under this user and MR.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

// Persist the current filter choices.
internal suspend fun saveAssortmentChoices(
    choices: AssortmentPreferences,
    account: AccountActions,
    mr: RepresentativeRow,
    filtersState: MutableState<AssortmentFilters>
) {
    // Reads the state's value at call time.
    choices.save(account.session.userId, mr.mr_key, filtersState.value)
}
