/*
 * Keeps browse filters for each user and mr pair as one JSON string in private shared preferences.
 * save writes sorted arrays and commits synchronously. read parses the same keys and clamps each
 * value into range. If parsing fails, read falls back to a default PharmacyBrowseFilters.
 */
package com.dalrilio.pulse

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class PharmacyBrowsePreferences(
    context: Context,
    namespace: String = "pulse-pharmacy-browse",
) {
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)

    /**
     * Missing keys take their defaults, and a malformed stored string makes JSONObject throw,
     * which runCatching turns into PharmacyBrowseFilters().
     */
    fun read(user: Long, mr: String): PharmacyBrowseFilters =
        runCatching {
            val raw = JSONObject(prefs.getString(key(user, mr), "{}")!!)
            // Out-of-range month numbers are dropped, so [3, 12, -1] reads as {3}; an empty result
            // becomes all twelve months below.
            val months = raw.optJSONArray("months")?.let { array ->
                (0 until array.length()).map { array.getInt(it) }.filter { it in 0..11 }.toSet()
            } ?: (0..11).toSet()
            PharmacyBrowseFilters(
                skus = raw.stringSet("skus"),
                allSkus = raw.optBoolean("allSkus", true),
                territories = raw.stringSet("territories"),
                search = raw.optString("search"),
                ascending = raw.optBoolean("ascending"),
                card = if (raw.isNull("card")) null else raw.optString("card").takeIf(String::isNotEmpty),
                index = raw.optInt("index").coerceAtLeast(0),
                offset = raw.optInt("offset").coerceAtLeast(0),
                pageSize = raw.optInt("pageSize", BROWSE_PAGE_STEP).coerceIn(BROWSE_PAGE_STEP, Int.MAX_VALUE - 1),
                year = raw.optInt("year", pulseCalendarYear()).coerceIn(pulseCalendarYear() - 1, pulseCalendarYear()),
                months = months.ifEmpty { (0..11).toSet() },
            )
        }.getOrDefault(PharmacyBrowseFilters())

    fun save(user: Long, mr: String, filters: PharmacyBrowseFilters) {
        val saved = prefs.edit().putString(
            key(user, mr),
            JSONObject()
                .put("skus", JSONArray(filters.skus.sorted()))
                .put("allSkus", filters.allSkus)
                .put("territories", JSONArray(filters.territories.sorted()))
                .put("search", filters.search)
                .put("ascending", filters.ascending)
                .put("card", filters.card ?: JSONObject.NULL)
                .put("index", filters.index)
                .put("offset", filters.offset)
                .put("pageSize", filters.pageSize)
                .put("year", filters.year)
                .put("months", JSONArray(filters.months.sorted()))
                .toString(),
        ).commit()
        // commit reports a failed write as false, and check then throws IllegalStateException.
        check(saved)
    }

    private fun JSONObject.stringSet(name: String) =
        optJSONArray(name)?.let { array -> (0 until array.length()).map(array::getString).toSet() }.orEmpty()

    /**
     * User 7 with mr "a" gives the key "7:a".
     */
    private fun key(user: Long, mr: String) = "$user:$mr"
}
