/*
 * Builds Room raw queries over pharmacy_dimensions and pharmacy_facts for one mr key and month.
 * Every SQL query keeps only pharmacy/SKU groups whose quantity or amount sum is nonzero.
 * assortmentQuery filters pharmacies by search text and territory, totals the chosen SKUs per
 * pharmacy, and returns either a sorted page or one summary row. mergeAssortmentTotals adds
 * AssortmentTotal values in Kotlin.
 */
package com.dalrilio.pulse

import androidx.sqlite.db.SimpleSQLiteQuery

/**
 * A group with quantity 0 but amount 5 is still active; only both sums at zero drop it.
 */
private const val activeSku = "SUM(f.quantity)<>0 OR SUM(f.amount)<>0"

// Encodes the sorted SKUs as "|HEX|HEX|" so SQL can test membership with instr() on hex(CAST(sku AS BLOB)).
private fun skuBinding(skus: Set<String>) =
    skus.sorted().joinToString("", prefix = "|") { value ->
        value.toByteArray().joinToString("") { "%02X".format(it.toInt() and 0xff) } + "|"
    }

/**
 * The inner query yields one row per pharmacy and SKU, so the outer COUNT(*) counts the pharmacies
 * where each SKU was active.
 */
fun assortmentCatalogQuery(mr: String, month: String) = SimpleSQLiteQuery("""
    SELECT sku,SUM(quantity) quantity,SUM(amount) amount,COUNT(*) pharmacy_count FROM (
        SELECT d.sku,SUM(f.quantity) quantity,SUM(f.amount) amount
        FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE d.mr_key=? AND d.pharmacy_key LIKE 'P:%' AND d.sku IS NOT NULL
            AND length(trim(d.sku))>0 AND f.month=?
        GROUP BY d.pharmacy_key,d.sku HAVING $activeSku
    ) GROUP BY sku ORDER BY sku""", arrayOf(mr, month))

fun assortmentQuery(
    mr: String, month: String, skus: Set<String>, paths: List<TerritoryPath>, search: String,
    rubles: Boolean, ascending: Boolean, limit: Int = 51, summary: Boolean = false,
): SimpleSQLiteQuery {
    // limit binds only the final LIMIT ?, which the summary query lacks.
    require(limit > 0)
    val predicates = mutableListOf("p.mr_key=?", "p.pharmacy_key LIKE 'P:%'", "instr(p.search_text,?)>0")
    // Arguments follow the order of the ? placeholders: mr, search, four per path, month and SKU
    // binding twice, then limit. An empty search makes instr return 1, so nothing is filtered.
    val args = mutableListOf<Any?>(mr, search.trim().lowercase())
    if (paths.isNotEmpty()) {
        // IS also matches NULL to NULL, so a path with a null district matches only pharmacies
        // whose district is null.
        predicates += paths.joinToString(" OR ", "(", ")") {
            "(p.region IS ? AND p.region_level_1 IS ? AND p.region_level_2 IS ? AND p.district IS ?)"
        }
        paths.forEach { args.addAll(listOf(it.region, it.region_level_1, it.region_level_2, it.district)) }
    }
    args += month
    args += skuBinding(skus)
    // A mom sum stays NULL if any row in its group is NULL; totals applies the same rule per
    // pharmacy and keeps the earliest period_end.
    val withTotals = "WITH points AS (SELECT p.* FROM pharmacies p WHERE ${predicates.joinToString(" AND ")}),"
        .plus("""
        sku_totals AS (SELECT d.pharmacy_key,d.sku,SUM(f.quantity) quantity,SUM(f.amount) amount,
            CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,
            CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom,
            MIN(f.period_end) period_end
            FROM points p JOIN pharmacy_dimensions d ON d.mr_key=p.mr_key AND d.pharmacy_key=p.pharmacy_key
            JOIN pharmacy_facts f ON f.dimension_id=d.id
            WHERE f.month=? AND instr(?, '|' || hex(CAST(d.sku AS BLOB)) || '|')>0
            GROUP BY d.pharmacy_key,d.sku HAVING $activeSku),
        totals AS (SELECT pharmacy_key,SUM(quantity) quantity,SUM(amount) amount,
            CASE WHEN COUNT(quantity_mom)=COUNT(*) THEN SUM(quantity_mom) END quantity_mom,
            CASE WHEN COUNT(amount_mom)=COUNT(*) THEN SUM(amount_mom) END amount_mom,
            MIN(period_end) period_end FROM sku_totals GROUP BY pharmacy_key) """)
    args += month
    args += skuBinding(skus)
    // comparison has no active filter, so its mom sums can include SKU rows that sku_totals
    // dropped; the final selects read mom from here.
    val withComparison = withTotals.trimEnd() + """,comparison AS (SELECT d.pharmacy_key,
        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,
        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom
        FROM points p JOIN pharmacy_dimensions d ON d.mr_key=p.mr_key AND d.pharmacy_key=p.pharmacy_key
        JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE f.month=? AND instr(?, '|' || hex(CAST(d.sku AS BLOB)) || '|')>0 GROUP BY d.pharmacy_key) """
    if (summary) {
        // Only pharmacies in both totals and comparison count; with none, quantity and amount
        // become 0 and mom stays NULL.
        return SimpleSQLiteQuery(withComparison + """SELECT COUNT(*) pharmacy_count,COALESCE(SUM(t.quantity),0) quantity,
        COALESCE(SUM(t.amount),0) amount,
        CASE WHEN COUNT(c.quantity_mom)=COUNT(*) AND COUNT(*)>0 THEN SUM(c.quantity_mom) END quantity_mom,
        CASE WHEN COUNT(c.amount_mom)=COUNT(*) AND COUNT(*)>0 THEN SUM(c.amount_mom) END amount_mom
        FROM totals t JOIN comparison c ON c.pharmacy_key=t.pharmacy_key""", args.toTypedArray())
    }
    args += limit
    // name, address and key break ties so equal totals keep a fixed order across pages.
    return SimpleSQLiteQuery(withComparison + """SELECT p.*,t.quantity,t.amount,c.quantity_mom,c.amount_mom,t.period_end
        FROM totals t JOIN points p ON p.pharmacy_key=t.pharmacy_key
        JOIN comparison c ON c.pharmacy_key=t.pharmacy_key
        ORDER BY t.${if (rubles) "amount" else "quantity"} ${if (ascending) "ASC" else "DESC"},p.name,p.address,p.pharmacy_key LIMIT ?""", args.toTypedArray())
}

fun assortmentBreakdownQuery(mr: String, key: String, month: String, skus: Set<String>) =
    SimpleSQLiteQuery("""
    SELECT d.sku,SUM(f.quantity) quantity,SUM(f.amount) amount FROM pharmacy_dimensions d
    JOIN pharmacy_facts f ON f.dimension_id=d.id
    WHERE d.mr_key=? AND d.pharmacy_key=? AND f.month=?
        AND instr(?, '|' || hex(CAST(d.sku AS BLOB)) || '|')>0
    GROUP BY d.sku HAVING $activeSku ORDER BY d.sku""", arrayOf(mr, key, month, skuBinding(skus)))

/**
 * Math.addExact throws ArithmeticException on overflow. With mom values 3 and null, or no active
 * rows, the merged mom is null.
 */
fun mergeAssortmentTotals(totals: List<AssortmentTotal>) = totals.filter { it.pharmacy_count > 0 }.let { active ->
    fun <T> List<T>.sumBy(selector: (T) -> Long) = fold(0L) { total, value -> Math.addExact(total, selector(value)) }
    AssortmentTotal(
        active.fold(0) { total, value -> Math.addExact(total, value.pharmacy_count) },
        active.sumBy { it.quantity },
        active.sumBy { it.amount },
        active.takeIf { it.isNotEmpty() && it.all { row -> row.quantity_mom != null } }?.sumBy { it.quantity_mom!! },
        active.takeIf { it.isNotEmpty() && it.all { row -> row.amount_mom != null } }?.sumBy { it.amount_mom!! },
    )
}
