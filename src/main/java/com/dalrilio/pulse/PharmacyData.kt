/*
 * Builds paged, parameterized SQLite queries that list the pharmacies of one mr_key, filtered by
 * search, territory and favorites. The list variant also joins dimensions and monthly facts to add
 * annual and single-month totals, and sorts by them. Arguments are appended in the order their
 * placeholders appear, so any change to the SQL must move the matching arguments with it.
 */
package com.dalrilio.pulse

import androidx.sqlite.db.SimpleSQLiteQuery

fun pharmacyListQuery(
    mr: String, search: String, territories: List<TerritoryPath>, year: Int, monthKey: String, rubles: Boolean, ascending: Boolean,
    offset: Int = 0, limit: Int = 50, favorites: List<String>? = null
): SimpleSQLiteQuery {
    require(offset >= 0 && limit in 1..10_000)
    // Only keys starting with P: pass, and search_text must contain the trimmed, lowercased
    // search.
    val clauses = mutableListOf("mr_key=?", "pharmacy_key LIKE 'P:%'", "instr(search_text,?)>0")
    val value = search.trim().lowercase(); val args = mutableListOf<Any?>(mr, value)
    if (territories.isNotEmpty()) {
        // IS lets a null territory level match a null column; each path adds four placeholders.
        clauses += territories.joinToString(" OR ", "(", ")") { "(region IS ? AND region_level_1 IS ? AND region_level_2 IS ? AND district IS ?)" }
        territories.forEach { args.addAll(listOf(it.region, it.region_level_1, it.region_level_2, it.district)) }
    }
    if (favorites != null) {
        // Null favorites means no filter, while an empty list adds 0=1 and matches nothing.
        if (favorites.isEmpty()) clauses += "0=1" else { clauses += "pharmacy_key IN (${favorites.joinToString(",") { "?" }})"; args.addAll(favorites) }
    }
    // For 2024 the range is 2024-01-01 inclusive to 2025-01-01 exclusive, compared as text.
    val current = "%04d-01-01".format(year); val currentEnd = "%04d-01-01".format(year + 1)
    // Both annual sums cover the selected year
    args.addAll(listOf(current, currentEnd, current, currentEnd))
    // These fill the two month sums plus the six placeholders in the month-over-month expressions.
    args.addAll(List(8) { monthKey })
    args.addAll(listOf(current, currentEnd, monthKey)); args.addAll(listOf(limit, offset))
    // Only one of two fixed column names is spliced into ORDER BY.
    val sort = if (rubles) "annual_amount" else "annual_quantity"
    // A month-over-month sum appears only when every fact row for that month has the value,
    // otherwise it is null. The LEFT JOIN keeps pharmacies without facts, with annual totals of 0.
    // Ties sort by name, address and key for stable paging.
    return SimpleSQLiteQuery("""WITH points AS (SELECT * FROM pharmacies WHERE ${clauses.joinToString(" AND ")}),
        totals AS (SELECT d.pharmacy_key,
        SUM(CASE WHEN f.month>=? AND f.month<? THEN f.quantity ELSE 0 END) annual_quantity,
        SUM(CASE WHEN f.month>=? AND f.month<? THEN f.amount ELSE 0 END) annual_amount,
        SUM(CASE WHEN f.month=? THEN f.quantity END) month_quantity,
        SUM(CASE WHEN f.month=? THEN f.amount END) month_amount,
        CASE WHEN COUNT(CASE WHEN f.month=? THEN 1 END)=COUNT(CASE WHEN f.month=? THEN f.quantity_mom END)
            THEN SUM(CASE WHEN f.month=? THEN f.quantity_mom END) END month_quantity_mom,
        CASE WHEN COUNT(CASE WHEN f.month=? THEN 1 END)=COUNT(CASE WHEN f.month=? THEN f.amount_mom END)
            THEN SUM(CASE WHEN f.month=? THEN f.amount_mom END) END month_amount_mom
        FROM points p JOIN pharmacy_dimensions d ON d.mr_key=p.mr_key AND d.pharmacy_key=p.pharmacy_key
        JOIN pharmacy_facts f ON f.dimension_id=d.id WHERE (f.month>=? AND f.month<?) OR f.month=?
        GROUP BY d.pharmacy_key)
        SELECT p.*,COALESCE(t.annual_quantity,0) annual_quantity,COALESCE(t.annual_amount,0) annual_amount,
            t.month_quantity,t.month_amount,t.month_quantity_mom,t.month_amount_mom
        FROM points p LEFT JOIN totals t ON t.pharmacy_key=p.pharmacy_key
        ORDER BY $sort ${if (ascending) "ASC" else "DESC"},p.name,p.address,p.pharmacy_key LIMIT ? OFFSET ?""", args.toTypedArray())
}

fun pharmacyQuery(
    mr: String, search: String, territories: List<TerritoryPath>, offset: Int = 0, limit: Int = 50, favorites: List<String>? = null
): SimpleSQLiteQuery {
    // Same filters and argument order as the list query, but without totals and with the limit
    // capped at 100.
    require(offset >= 0 && limit in 1..100)
    val clauses = mutableListOf("mr_key=?", "pharmacy_key LIKE 'P:%'", "instr(search_text,?)>0")
    val value = search.trim().lowercase(); val arguments = mutableListOf<Any?>(mr, value)
    if (territories.isNotEmpty()) {
        clauses += territories.joinToString(" OR ", "(", ")") {
            "(region IS ? AND region_level_1 IS ? AND region_level_2 IS ? AND district IS ?)"
        }
        territories.forEach { arguments.addAll(listOf(it.region, it.region_level_1, it.region_level_2, it.district)) }
    }
    if (favorites != null) {
        if (favorites.isEmpty()) clauses += "0=1"
        else {
            clauses += "pharmacy_key IN (${favorites.joinToString(",") { "?" }})"
            arguments.addAll(favorites)
        }
    }
    // LIMIT and OFFSET come last, after all filter values.
    arguments.addAll(listOf(limit, offset))
    return SimpleSQLiteQuery(
        "SELECT * FROM pharmacies WHERE ${clauses.joinToString(" AND ")} ORDER BY name,address,pharmacy_key LIMIT ? OFFSET ?",
        arguments.toTypedArray()
    )
}
