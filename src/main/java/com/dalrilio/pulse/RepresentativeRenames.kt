/*
 * Stores each user's representative alias groups as a JSON array in SharedPreferences and answers
 * storage and selection lookups through RepresentativeAliases. accept reads the manifest's
 * representative_renames block and checks that it matches the loaded package, user and scope
 * revision. It builds aliases that must each point at a row in the loaded catalog, then merges
 * them with the stored groups. It requires the merged groups to cover the saved pharmacy, filter
 * and selection keys, and writes only after every check passes. Reads and the write hold one lock
 * shared by all instances, and accept also runs inside PharmacyPreferences.choicesGuard.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Durably installs an accepted rename without losing written choices already saved on this device. */
class RepresentativeRenames(
    private val context: Context,
    private val namespace: String = "pulse-representative-renames",
    private val favoritesNamespace: String = "pulse-pharmacy-choices",
    private val selectionNamespace: String = "pulse-mr-selection"
) {
    /**
     * One preferences file per namespace; each user's groups live under the key "user-<id>".
     */
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)

    private fun read(user: Long): List<RepresentativeAliasGroup> {
        // A missing entry reads as an empty array, so an unknown user yields an empty list.
        val array = JSONArray(prefs.getString("user-$user", "[]") ?: "[]")
        check(array.length() <= 500)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val stored = item.getJSONArray("keys")
            // Each group holds 2 to 32 keys, because the range 2..<33 excludes 33.
            check(stored.length() in 2..<33)
            val keys = (0 until stored.length()).map(stored::getString)
            // Duplicates are rejected here because toSet would otherwise drop them silently.
            check(keys.size == keys.toSet().size)
            RepresentativeAliasGroup(item.getLong("mr_id"), item.getString("person"), item.getString("storage"), keys.toSet())
        }.also(RepresentativeAliases::validate)
    }

    fun storage(user: Long, key: String): String = synchronized(lock) {
        RepresentativeAliases.storage(read(user), key)
    }

    /**
     * The catalog is reduced to id and key pairs before matching against the stored groups.
     */
    fun selection(user: Long, key: String?, catalog: List<RepresentativeRow>): String? = synchronized(lock) {
        RepresentativeAliases.selection(read(user), key, catalog.map { it.mr_id to it.mr_key })
    }

    // Parses, checks, and commits the whole accepted rename.
    fun accept(manifest: JSONObject, loaded: LoadedOverview) {
        // A manifest without the block returns before the guard or the lock is entered, and
        // nothing is written.
        if (!manifest.has("representative_renames")) return
        PharmacyPreferences.choicesGuard {
            synchronized(lock) {
                val rename = manifest.getJSONObject("representative_renames")
                check(rename.getInt("schema_version") == 1)
                // The next three checks tie the block to the loaded overview and to the enclosing
                // manifest, so a rename from another user, scope or package throws.
                check(rename.getLong("user_id") == loaded.metadata.user_id && rename.getString("scope_revision") == loaded.metadata.scope_revision)
                check(rename.getString("target_package_id") == loaded.packageId && manifest.getString("package_id") == loaded.packageId)
                check(rename.getLong("user_id") == manifest.getLong("user_id") && rename.getString("scope_revision") == manifest.getString("scope_revision"))
                val minimum = rename.getInt("minimum_client_code")
                // Accepts 57 through this build's version code (BuildConfig.VERSION_CODE) inclusive.
                check(minimum in 57..BuildConfig.VERSION_CODE)
                val items = rename.getJSONArray("aliases")
                // This is the same 500 limit that read enforces, so stored data can always be read
                // back.
                check(items.length() <= 500)
                val incoming = (0 until items.length()).map { index ->
                    val item = items.getJSONObject(index)
                    // Each alias must name a loaded row whose id and new key both match; otherwise
                    // the whole accept throws before anything is written.
                    RepresentativeAlias(
                        item.getLong("mr_id"), item.getString("employee_uuid"),
                        item.getString("old_key"), item.getString("new_key")
                    ).also { alias -> check(loaded.representatives.any { it.mr_id == alias.mrId && it.mr_key == alias.newKey }) }
                }
                val nextAliases = RepresentativeAliases.merge(read(loaded.metadata.user_id), incoming)
                val preferences = PharmacyPreferences(context, favoritesNamespace, namespace)
                val pharmacyKeys = preferences.storedMrKeys(loaded.metadata.user_id)
                // This is the raw saved selection key; listOfNotNull below drops it when nothing
                // is selected.
                val selection = context.getSharedPreferences(selectionNamespace, Context.MODE_PRIVATE)
                    .getString("user-${loaded.metadata.user_id}", null)
                RepresentativeAliases.requireCoverage(
                    nextAliases, loaded.representatives.map { it.mr_key }.toSet(), pharmacyKeys,
                    preferences.storedFilterMrKeys(loaded.metadata.user_id) + listOfNotNull(selection)
                )
                val array = JSONArray().apply {
                    // Keys are sorted so the same group always serializes identically.
                    for (group in nextAliases) put(
                        JSONObject().put("mr_id", group.mrId).put("person", group.person)
                            .put("storage", group.storageKey).put("keys", JSONArray(group.keys.sorted()))
                    )
                }
                // commit writes synchronously; a false result throws IllegalStateException with
                // this message, and the earlier checks have already passed.
                check(prefs.edit().putString("user-${loaded.metadata.user_id}", array.toString()).commit()) { "Could not preserve representative choices" }
            }
        }
    }

    companion object {
        /**
         * Because the lock is in the companion, it is shared across every instance in the process,
         * whatever the namespace.
         */
        private val lock = Any()
    }
}
