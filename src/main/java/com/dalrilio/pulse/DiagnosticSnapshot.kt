/*
 * Holds one diagnostic record of app version, device, data and sync state; crash, sync-failure and
 * saved-file fields default to null.
 */
package com.dalrilio.pulse

internal data class DiagnosticSnapshot(
    val version: String,
    val androidApi: Int,
    val model: String,
    val wifiOnly: Boolean,
    val dataLoaded: Boolean,
    val sourceRevision: Long?,
    val salesAsOf: String?,
    val synchronizing: Boolean,
    val crashType: String? = null,
    val crashFrame: String? = null,
    val syncFailure: SyncFailureSnapshot? = null,
    val savedFilesPresent: Boolean? = null,
)
