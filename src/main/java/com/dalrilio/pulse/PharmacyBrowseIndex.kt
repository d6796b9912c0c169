/*
 * Builds in-memory pharmacy sales summaries for one year from pre-aggregated cells, and defines
 * the SQL query that produces those cells. slice filters the active cells by selected periods,
 * territory paths, search text and SKUs. It returns per-SKU assortment totals, per-pharmacy points
 * and a grand total, and keeps the last result for a repeated selection. favorites builds
 * year-to-date and latest-month rows for a given list of pharmacy keys. Every sum goes through an
 * overflow-checked helper, and a month-over-month value is null whenever any contributing row
 * lacks one.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.mutableStateOf
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.Locale

class PharmacyBrowseIndex(
    val year: Int,
    val paths: List<TerritoryPath>,
    val knownSkus: Set<String>,
    points: List<PharmacyRow>,
    val cells: List<PharmacyBrowseCell>,
) {
    /**
     * With duplicate pharmacy keys, associateBy keeps the last row.
     */
    private val points = points.associateBy { it.pharmacy_key }
    /**
     * Precomputes each pharmacy's territory path key, so the territory filter in slice is a map
     * lookup.
     */
    private val pathKeys = points.associate { it.pharmacy_key to TerritoryPath(it.region, it.region_level_1, it.region_level_2, it.district).key }
    private data class Selection(val months: Set<Int>, val allSkus: Boolean, val skus: Set<String>, val paths: Set<String>, val search: String)
    private var previous: Pair<Selection, PharmacyBrowseSlice>? = null

    @Synchronized
    fun slice(filters: PharmacyBrowseFilters): PharmacyBrowseSlice {
        require(filters.year == year && filters.months.isNotEmpty() && filters.months.all { it in 0..11 })
        // With allSkus set, the SKU list is blanked so that selections differing only in an
        // ignored SKU list compare equal.
        val selection = Selection(filters.months, filters.allSkus, if (filters.allSkus) emptySet() else filters.skus, filters.territories, filters.search.trim().lowercase(Locale.ROOT))
        previous?.takeIf { it.first == selection }?.let { return it.second }
        val periods = filters.periods.toSet()
        val active = cells.filter { it.month in periods && it.active }
        // The assortment ignores the territory, search and SKU filters; it only needs active cells
        // in the chosen periods with a SKU that is non-blank after trimming spaces. The last field
        // counts distinct pharmacies per SKU.
        val assortment = active.filter { it.sku?.trim(' ')?.isNotEmpty() == true }.groupBy { it.sku!! }.map { (sku, rows) ->
            AssortmentSku(sku, rows.sum { it.quantity }, rows.sum { it.amount }, rows.map { it.pharmacy_key }.toSet().size)
        }.sortedBy { it.sku }
        // An empty territory set lets every pharmacy through; otherwise its path key must be
        // selected.
        val pharmacies = points.values.filter { row ->
            (selection.paths.isEmpty() || pathKeys[row.pharmacy_key] in selection.paths) && row.search_text.contains(selection.search)
        }
        val eligible = pharmacies.map { it.pharmacy_key }.toSet()
        // For example, two rows with quantity_mom 3 and 4 give 7, but 3 and null give null.
        // period_end takes the earliest of the rows.
        val points = active.filter { it.pharmacy_key in eligible && (selection.allSkus || it.sku in selection.skus) }.groupBy { it.pharmacy_key }.map { (key, rows) ->
            AssortmentPoint(this.points.getValue(key), rows.sum { it.quantity }, rows.sum { it.amount },
                rows.takeIf { it.none { row -> row.quantity_mom == null } }?.sum { it.quantity_mom!! },
                rows.takeIf { it.none { row -> row.amount_mom == null } }?.sum { it.amount_mom!! },
                period_end = rows.minOf { it.period_end })
        }
        // With no points, the counts and sums are 0 but both month-over-month totals are null.
        val total = AssortmentTotal(points.size, points.sum { it.quantity }, points.sum { it.amount },
            points.takeIf { it.isNotEmpty() && it.none { row -> row.quantity_mom == null } }?.sum { it.quantity_mom!! },
            points.takeIf { it.isNotEmpty() && it.none { row -> row.amount_mom == null } }?.sum { it.amount_mom!! })
        val result = PharmacyBrowseSlice(assortment, points, total)
        previous = selection to result
        return result
    }

    fun favorites(keys: List<String>, search: String, latestMonth: String): List<PharmacyListRow> {
        val byPharmacy = cells.groupBy { it.pharmacy_key }
        val query = search.trim().lowercase(Locale.ROOT)
        // Output follows the order of keys; unknown keys and pharmacies not matching the search
        // are dropped.
        return keys.mapNotNull { key ->
            val pharmacy = points[key]?.takeIf { it.search_text.contains(query) } ?: return@mapNotNull null
            val rows = byPharmacy[key].orEmpty()
            // Year-to-date matches on the first four characters of the month string, across all
            // cells regardless of the active flag.
            val ytd = rows.filter { it.month.take(4) == year.toString() }
            // Latest-month figures are null rather than 0 when the pharmacy has no cells for that
            // month.
            val latest = rows.filter { it.month == latestMonth }
            PharmacyListRow(
                pharmacy,
                ytd.sum { it.quantity },
                ytd.sum { it.amount },
                latest.takeIf { it.isNotEmpty() }?.sum { it.quantity },
                latest.takeIf { it.isNotEmpty() }?.sum { it.amount },
                latest.takeIf { it.isNotEmpty() && it.none { row -> row.quantity_mom == null } }?.sum { it.quantity_mom!! },
                latest.takeIf { it.isNotEmpty() && it.none { row -> row.amount_mom == null } }?.sum { it.amount_mom!! },
            )
        }
    }

    // Overflow-checked sum; throws ArithmeticException instead of wrapping around.
    private fun <T> List<T>.sum(value: (T) -> Long): Long {
        var total = 0L
        for (row in this) total = Math.addExact(total, value(row))
        return total
    }

    /**
     * The browse screen's reads, each run through the store's cancellable queries.
     */
    companion object {
        /**
         * The filters are wrapped in a Compose mutable state before being passed on.
         */
        suspend fun load(store: PulseDataStore, account: AccountActions, overview: LoadedOverview, mr: RepresentativeRow, filters: PharmacyBrowseFilters): PharmacyBrowseIndex =
            loadAvailable(store, account, overview, mr, mutableStateOf(filters))

        suspend fun slice(store: PulseDataStore, account: AccountActions, loaded: LoadedOverview, mr: RepresentativeRow, snapshot: PharmacyBrowseFilters): PharmacyBrowseSlice =
            loadSlice(store, account, loaded, mr, snapshot)

        suspend fun breakdown(store: PulseDataStore, account: AccountActions, loaded: LoadedOverview, mr: RepresentativeRow, key: String, selectedPeriods: List<String>, skus: Set<String>): List<AssortmentBreakdown> =
            queryBreakdown(store, account, loaded, mr, key, selectedPeriods, mutableStateOf(skus))
    }
}

/**
 * Rows cover months from Y-01-01 inclusive to (Y+1)-01-01 exclusive, plus latestMonth even if it
 * falls outside that year. Like the Kotlin sums, the month-over-month columns are NULL when any
 * grouped fact lacks them, and only pharmacy keys starting with "P:" are included.
 */
fun pharmacyBrowseCellsQuery(mr: String, year: Int, latestMonth: String) = SimpleSQLiteQuery(
    """
    SELECT d.pharmacy_key,d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,
        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,
        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom,MIN(f.period_end) period_end
    FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
    WHERE d.mr_key=? AND d.pharmacy_key LIKE 'P:%' AND ((f.month>=? AND f.month<?) OR f.month=?)
    GROUP BY d.pharmacy_key,d.sku,f.month""",
    arrayOf(mr, "%04d-01-01".format(year), "%04d-01-01".format(year + 1), latestMonth),
)
