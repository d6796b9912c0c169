/*
 * Saves territory key sets per user and mr in private SharedPreferences as sorted JSON arrays.
 * Keys that were never saved fall back to the legacy preferences' territories.
 */
package com.dalrilio.pulse

import android.content.Context

import org.json.JSONArray

class SharedTerritoryPreferences(
  context: Context,
  namespace: String = "pulse-territory-selection",
  private val legacy: PharmacyBrowsePreferences = PharmacyBrowsePreferences(context)
) {
  private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)

  fun read(user: Long, mr: String) : Set<String> {
    return runCatching {
      val serialized = prefs.getString("$user:$mr", null)
      // Any read or parse failure, including one from the legacy store, yields an empty set.
      if (serialized == null) return legacy.read(user, mr).territories
      val array = JSONArray(serialized)
      (0 until array.length()).map { array.getString(it) }.toSet()
    }.getOrDefault(emptySet())
  }

  fun save(user: Long, mr: String, value: Set<String>) {
    // commit writes synchronously, and check throws if it reports failure.
    check(
      prefs.edit()
        .putString("$user:$mr", JSONArray(value.sorted()).toString())
        .commit()
    )
  }
}
