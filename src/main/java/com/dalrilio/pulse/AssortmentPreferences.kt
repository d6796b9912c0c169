/*
 * Stores each user's assortment filter choices as one JSON string in private SharedPreferences,
 * keyed by user and mr. save writes the object with sorted sets and blocks until committed. read
 * parses it back into AssortmentFilters and repairs out-of-range numbers.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class AssortmentPreferences(
  context: Context,
  namespace: String = "pulse-assortment-choices"
) {
  private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)

  /**
   * A missing entry parses as "{}", and any parse failure returns default AssortmentFilters.
   * Negative index or offset becomes 0, and pageSize is raised to at least 50, so a stored 20
   * reads as 50. A null or empty card reads as null.
   */
  fun read(user: Long, mr: String) =
    runCatching {
      object {
        fun read(obj: JSONObject, name: String): Set<String> {
          val array = obj.optJSONArray(name) ?: JSONArray()
          return (0 until array.length()).map { array.getString(it) }.toSet()
        }
      }.let { helper ->
        JSONObject(prefs.getString(key(user, mr), "{}")).let { obj ->
          AssortmentFilters(
            helper.read(obj, "skus"),
            helper.read(obj, "territories"),
            obj.optString("search"),
            obj.optBoolean("ascending"),
            obj.takeUnless { it.isNull("card") }?.optString("card")?.ifEmpty { null },
            obj.optInt("index").coerceAtLeast(0),
            obj.optInt("offset").coerceAtLeast(0),
            obj.optInt("pageSize", 50)
              .coerceIn(50, Int.MAX_VALUE - 1)
          )
        }
      }
    }.getOrDefault(AssortmentFilters())

  fun save(user: Long, mr: String, filters: AssortmentFilters) {
    val ok = prefs.edit().putString(
      key(user, mr),
      JSONObject()
        .put("skus", JSONArray(filters.skus.sorted()))
        .put("territories", JSONArray(filters.territories.sorted()))
        .put("search", filters.search)
        .put("ascending", filters.ascending)
        .put("card", filters.card ?: JSONObject.NULL)
        .put("index", filters.index)
        .put("offset", filters.offset)
        .put("pageSize", filters.pageSize)
        .toString()
    ).commit()
    // commit runs synchronously, and a failed write throws IllegalStateException.
    check(ok)
  }

  /**
   * For example, user 7 and mr "a" give the key "7:a".
   */
  private fun key(user: Long, mr: String) = "$user:$mr"
}
