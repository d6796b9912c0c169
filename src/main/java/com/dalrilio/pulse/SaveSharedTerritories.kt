/*
 * Saves the valid territory set under the session's userId and the row's mr_key.
 */
package com.dalrilio.pulse

internal suspend fun saveSharedTerritories(
    preferences: SharedTerritoryPreferences,
    session: PulseSession,
    row: RepresentativeRow,
    valid: Set<String>,
) = preferences.save(session.userId, row.mr_key, valid)
