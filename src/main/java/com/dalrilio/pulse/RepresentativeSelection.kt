package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the previous representative selected after the package
 * renames them. This never guesses from a similar name.
 */
class RepresentativeSelection(
    context: Context,
    namespace: String = "pulse-mr-selection",
    renameNamespace: String = "pulse-representative-renames"
) {
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    private val renames = RepresentativeRenames(context, renameNamespace)

    fun resolve(userId: Long, key: String?, catalog: List<RepresentativeRow>): RepresentativeRow? {
        // An exact catalog match skips the rename lookup. Any failure there, including a failed
        // stored-data check, yields a null key.
        val resolvedKey = if (catalog.any { it.mr_key == key }) key
            else runCatching { renames.selection(userId, key, catalog) }.getOrNull()
        // Even with a null key, a catalog of exactly one row still resolves.
        return resolveRepresentative(resolvedKey, catalog)
    }

    fun read(userId: Long): String? = prefs.getString("user-$userId", null)

    fun save(userId: Long, key: String?) {
        val edit = prefs.edit()
        if (key == null) edit.remove("user-$userId") else edit.putString("user-$userId", key)
        // A failed synchronous write throws rather than silently losing the selection.
        check(edit.commit())
    }
}

/** A single candidate wins; otherwise the row with the stored key, if any. */
fun resolveRepresentative(key: String?, catalog: List<RepresentativeRow>): RepresentativeRow? =
    catalog.singleOrNull() ?: catalog.firstOrNull { it.mr_key == key }
