/*
 * Room data access for the sales overview. Fixed queries read months, representatives,
 * territories, counts and metadata. Each @RawQuery method runs SQL built by its caller and maps
 * the result columns by name onto the returned type. Several queries limit results to one
 * representative by joining employee_view to employee_territory on territory_key.
 */
package com.dalrilio.pulse

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface OverviewDao {
    @Query("SELECT * FROM overview_month ORDER BY mr_key, month")
    fun months(): List<OverviewRow>

    /**
     * Room does not check raw queries at compile time, so the caller's SELECT must name columns
     * that match the fields of the returned type.
     */
    @RawQuery
    fun territoryMonths(query: SupportSQLiteQuery): List<OverviewRow>

    @RawQuery
    fun plans(query: SupportSQLiteQuery): List<EmployeePlanRow>

    @RawQuery
    fun pharmacies(query: SupportSQLiteQuery): List<PharmacyRow>

    @RawQuery
    fun pharmacyList(query: SupportSQLiteQuery): List<PharmacyListRow>

    @RawQuery
    fun assortmentCatalog(query: SupportSQLiteQuery): List<AssortmentSku>

    @RawQuery
    fun browseCells(query: SupportSQLiteQuery): List<PharmacyBrowseCell>

    /**
     * Returns one object rather than a list, so the caller's query is expected to yield a single
     * aggregate row.
     */
    @RawQuery
    fun assortmentTotal(query: SupportSQLiteQuery): AssortmentTotal

    @RawQuery
    fun assortmentPoints(query: SupportSQLiteQuery): List<AssortmentPoint>

    @RawQuery
    fun assortmentBreakdown(query: SupportSQLiteQuery): List<AssortmentBreakdown>

    @Query("SELECT * FROM metadata WHERE id = 1")
    fun metadata(): PackageMetadata

    @Query(
        """
        SELECT p.* FROM employee_view
        JOIN employee_territory t ON employee_view.territory_key = t.territory_key
        JOIN pharmacy p ON p.territory_key = t.territory_key
        WHERE employee_view.mr_key = :mr AND p.point_key = :key
        LIMIT 1
        """,
    )
    /**
     * Returns the pharmacy only when its territory is linked to the representative's employee_view
     * row. LIMIT 1 keeps one row when several joins match, and null means no match.
     */
    fun point(mr: String, key: String): PharmacyRow?

    @Query("SELECT COUNT(*) FROM fact_sales")
    fun factCount(): Int

    /**
     * DISTINCT makes a month repeated in dim_month count once.
     */
    @Query("SELECT COUNT(DISTINCT month) FROM dim_month")
    fun dimensionCount(): Int

    @Query("SELECT COUNT(*) FROM pharmacy")
    fun pharmacyCount(): Int

    @Query("SELECT * FROM representative ORDER BY name")
    fun representatives(): List<RepresentativeRow>

    @Query("SELECT path, point_count, point_key FROM territory_rollup WHERE mr_key = :mr ORDER BY path")
    fun territories(mr: String): List<TerritoryPath>

    @Query(
        """
        SELECT p.* FROM pharmacy_item i
        JOIN dim_product pr ON pr.product_key = i.product_key
        JOIN pharmacy p ON p.point_key = i.point_key AND p.territory_key = pr.territory_key
        WHERE i.mr_key = :mr AND pr.sku = :key
        """,
    )
    fun pointSkuMonths(mr: String, key: String): List<SkuMonthSales>

    @Query(
        """
        SELECT sales_month month, quantity, sales_amount amount
        FROM assortment_sales
        WHERE mr_key = :mr AND point_key = :key AND product_key = ''
        ORDER BY sales_month
        """,
    )
    /**
     * The aliases give the result columns the names month, quantity and amount for mapping.
     */
    fun pointMonths(mr: String, key: String): List<MonthSales>

    /**
     * There is no DISTINCT, so a SKU appears once per matching row.
     */
    @Query("SELECT sku FROM pharmacy_item WHERE mr_key = :mr")
    fun knownSkus(mr: String): List<String>

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM employee_view
            JOIN employee_territory t ON employee_view.territory_key = t.territory_key
            WHERE employee_view.mr_key = :mr AND t.path = :key
        )
        """,
    )
    /**
     * Compares key with the territory path. EXISTS yields 1 or 0, read as an Int.
     */
    fun permitsPoint(mr: String, key: String): Int
}
