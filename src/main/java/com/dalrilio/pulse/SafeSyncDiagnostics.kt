/*
 * Writes a SyncFailureSnapshot's fields to the pulse-sync-diagnostics preferences and rebuilds one
 * from them. Null byte counts are stored as -1 and read back as null when negative. Both methods
 * catch every Throwable, so recording never disturbs the caller's failure handling and read
 * returns null on any error.
 */
package com.dalrilio.pulse

import android.content.Context

/** Stores only a fixed sync failure snapshot locally. */
object SafeSyncDiagnostics {
    fun record(context: Context, value: SyncFailureSnapshot) {
        try {
            context.getSharedPreferences("pulse-sync-diagnostics", Context.MODE_PRIVATE)
                .edit()
                .putString("stage", value.stage.name)
                .putString("code", value.code)
                .putString("types", value.types)
                .putString("frame", value.frame)
                .putLong("free", value.freeBytes ?: -1L)
                .putLong("required", value.requiredBytes ?: -1L)
                .commit()
        } catch (_: Throwable) {
            // A diagnostics failure must preserve the original synchronization failure handling.
        }
    }

    fun read(context: Context): SyncFailureSnapshot? = try {
        val preferences = context.getSharedPreferences("pulse-sync-diagnostics", Context.MODE_PRIVATE)
        // If stage or code is missing, read returns null. An unrecognized stage name makes valueOf
        // throw, which the catch also turns into null.
        SyncFailureSnapshot(
            SyncStage.valueOf(preferences.getString("stage", null) ?: return null),
            preferences.getString("code", null) ?: return null,
            preferences.getString("types", "") ?: "",
            preferences.getString("frame", null),
            preferences.getLong("free", -1L).takeIf { it >= 0 },
            preferences.getLong("required", -1L).takeIf { it >= 0 }
        )
    } catch (_: Throwable) {
        null
    }
}
