/*
 * Builds parameterized SQLite queries for browsing pharmacy sales over up to twelve months of one
 * year. Each builder validates the periods, adds one placeholder per month, and passes its
 * arguments in the same order as the ? marks in its SQL. Facts are summed per pharmacy, SKU and
 * month, and months where both sums are zero are dropped. The surviving rows are then rolled up
 * per SKU for the catalog, per pharmacy or into one summary row for the slice, and per SKU for one
 * pharmacy's breakdown.
 */
package com.dalrilio.pulse

import androidx.sqlite.db.SimpleSQLiteQuery

private fun validatePeriods(periods: List<String>) {
    // Requires between 1 and 12 periods with no duplicates.
    require(periods.isNotEmpty() && periods.size <= 12 && periods.distinct().size == periods.size)
    // Each period must match the yyyy-MM-01 pattern, and all periods must share the same first
    // four characters, which is the year.
    require(periods.all { Regex("""[0-9]{4}-(0[1-9]|1[0-2])-01""").matches(it) } && periods.map { it.take(4) }.distinct().size == 1)
}

// Encodes the SKUs as "|HEX|HEX|" so SQL can match them with instr() against hex(sku).
private fun binding(skus: Set<String>) = skus.sorted().joinToString("", prefix = "|") {
    // Each byte is masked to 0..255 so negative bytes format as two uppercase hex digits, which
    // matches SQLite hex(). For example, the set {"B","A"} is sorted and encoded as |41|42|.
    it.toByteArray(Charsets.UTF_8).joinToString("") { byte -> "%02X".format(byte.toInt() and 0xff) } + "|"
}

fun pharmacySliceCatalogQuery(mr: String, periods: List<String>): SimpleSQLiteQuery {
    validatePeriods(periods)
    val placeholders = periods.joinToString(",") { "?" }
    // Only pharmacy keys starting with P: and non-blank SKUs are counted. pharmacy_count is the
    // number of pharmacies with at least one active month for that SKU.
    return SimpleSQLiteQuery("""WITH active AS (
        SELECT d.pharmacy_key,d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount
        FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE d.mr_key=? AND d.pharmacy_key LIKE 'P:%' AND d.sku IS NOT NULL AND length(trim(d.sku))>0
            AND f.month IN ($placeholders)
        GROUP BY d.pharmacy_key,d.sku,f.month HAVING SUM(f.quantity)<>0 OR SUM(f.amount)<>0),
        points AS (SELECT pharmacy_key,sku,SUM(quantity) quantity,SUM(amount) amount FROM active GROUP BY pharmacy_key,sku)
        SELECT sku,SUM(quantity) quantity,SUM(amount) amount,COUNT(*) pharmacy_count FROM points GROUP BY sku ORDER BY sku""", arrayOf(mr, *periods.toTypedArray()))
}

fun pharmacySliceQuery(
    mr: String,
    periods: List<String>,
    skus: Set<String>,
    allSkus: Boolean,
    paths: List<TerritoryPath>,
    search: String,
    rubles: Boolean,
    ascending: Boolean,
    limit: Int = 51,
    summary: Boolean = false,
): SimpleSQLiteQuery {
    validatePeriods(periods)
    require(limit > 0 && paths.size <= 180)
    // Arguments must follow the order of the ? marks in the SQL: mr, search, four values per path,
    // periods, the optional SKU binding, then the limit.
    val args = mutableListOf<Any?>(mr, search.trim().lowercase())
    val filters = mutableListOf("p.mr_key=?", "p.pharmacy_key LIKE 'P:%'", "instr(p.search_text,?)>0")
    if (paths.isNotEmpty()) {
        // IS instead of = lets a null path component match a null column. The paths are joined
        // with OR, so a pharmacy in any listed path qualifies.
        filters += paths.joinToString(" OR ", "(", ")") { "(p.region IS ? AND p.region_level_1 IS ? AND p.region_level_2 IS ? AND p.district IS ?)" }
        paths.forEach { args.addAll(listOf(it.region, it.region_level_1, it.region_level_2, it.district)) }
    }
    args.addAll(periods)
    // No binding is added when allSkus is true, because the 1=1 branch below has no placeholder.
    if (!allSkus) { args += binding(skus) }
    val placeholders = periods.joinToString(",") { "?" }
    // totals sums each pharmacy's surviving months and keeps the earliest period_end.
    val sql = """WITH points AS (SELECT p.* FROM pharmacies p WHERE ${filters.joinToString(" AND ")}),
        active AS (SELECT d.pharmacy_key,d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,MIN(f.period_end) period_end
        FROM points p JOIN pharmacy_dimensions d ON d.mr_key=p.mr_key AND d.pharmacy_key=p.pharmacy_key
        JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE f.month IN ($placeholders)
            AND ${if (allSkus) "1=1" else "instr(?, '|' || hex(CAST(d.sku AS BLOB)) || '|')>0"}
        GROUP BY d.pharmacy_key,d.sku,f.month HAVING SUM(f.quantity)<>0 OR SUM(f.amount)<>0),
        totals AS (SELECT pharmacy_key,SUM(quantity) quantity,SUM(amount) amount,MIN(period_end) period_end FROM active GROUP BY pharmacy_key) """
    if (summary) { // Aggregate totals only, without per-pharmacy rows.
        return SimpleSQLiteQuery(sql + """SELECT COUNT(*) pharmacy_count,COALESCE(SUM(quantity),0) quantity,
        COALESCE(SUM(amount),0) amount,NULL quantity_mom,NULL amount_mom FROM totals""", args.toTypedArray())
    }
    // The limit is bound last because LIMIT ? is the final placeholder. The summary query has no
    // LIMIT, so it returns before this point.
    args += limit
    // Ties on the chosen total are ordered by name, address and pharmacy key, which gives a fixed
    // order.
    return SimpleSQLiteQuery(sql + """SELECT p.*,t.quantity,t.amount,NULL quantity_mom,NULL amount_mom,t.period_end
        FROM points p JOIN totals t ON t.pharmacy_key=p.pharmacy_key
        ORDER BY t.${if (rubles) "amount" else "quantity"} ${if (ascending) "ASC" else "DESC"},p.name,p.address,p.pharmacy_key LIMIT ?""", args.toTypedArray())
}

/**
 * Returns per-SKU totals for one pharmacy, limited to the given SKUs. Months where both sums are
 * zero are excluded before the per-SKU sum.
 */
fun pharmacySliceBreakdownQuery(mr: String, key: String, periods: List<String>, skus: Set<String>): SimpleSQLiteQuery {
    validatePeriods(periods)
    val placeholders = periods.joinToString(",") { "?" }
    return SimpleSQLiteQuery("""SELECT sku,SUM(quantity) quantity,SUM(amount) amount FROM (
        SELECT d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount
        FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE d.mr_key=? AND d.pharmacy_key=? AND f.month IN ($placeholders)
            AND instr(?, '|' || hex(CAST(d.sku AS BLOB)) || '|')>0
        GROUP BY d.sku,f.month HAVING SUM(f.quantity)<>0 OR SUM(f.amount)<>0)
        GROUP BY sku ORDER BY sku""", arrayOf(mr, key, *periods.toTypedArray(), binding(skus)))
}
