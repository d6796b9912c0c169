/*
 * Reads sales, pharmacy, territory and plan data from a Room SQLite database and maps each result
 * row into the app's row classes. Each query method opens a read-only connection through
 * performBlocking, prepares one statement, binds any arguments, steps through the rows, builds
 * objects from the columns, and closes the statement in a finally block. Fixed-SQL methods look
 * columns up with getColumnIndexOrThrow or by position. Methods taking a SupportSQLiteQuery accept
 * caller-built SQL and tolerate absent columns: numbers default to 0, nullable fields to null, and
 * a missing required text column raises an error. The only shared state is the RoomDatabase passed
 * in at construction, and the methods need no call order.
 */
package com.dalrilio.pulse

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery.Companion.copyFrom
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass

/**
 * Implements OverviewDao over a single RoomDatabase and keeps no cache or mutable state of its
 * own, so every call reads the database afresh. The suppressed warnings cover the
 * underscore-prefixed local names, the casts and the lambda captures used throughout the class.
 */
@Suppress("SUSPICIOUS_VARIABLE_REFERENCE_IN_LAMBDA", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_CAST", "LocalVariableType")
class OverviewDao_Impl(
  __db: RoomDatabase,
) : OverviewDao {
  /**
   * Database that every query runs against. It is assigned once in init and never changed
   * afterwards.
   */
  private val __db: RoomDatabase
  /**
   * Copies the constructor parameter into the private field of the same name. The explicit this is
   * needed because the parameter shadows the field.
   */
  init {
    this.__db = __db
  }
  /**
   * Returns every row of monthly_overview, sorted by mr_key and then by month, or an empty list
   * when the table has no rows. Columns are resolved by name once, before the loop.
   * getColumnIndexOrThrow throws at once if the table lacks any of the eleven columns, so a column
   * renamed in the schema must be renamed here too.
   */
  public override fun months(): List<OverviewRow> {
    val _sql: String = "SELECT * FROM monthly_overview ORDER BY mr_key,month"
    // The true and false arguments ask performBlocking for a read-only connection with no
    // transaction. The lambda's last expression becomes the method's return value.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // This try/finally pairs with prepare. The statement is closed whether mapping succeeds or
      // throws, so a row that fails to map does not leave the statement open.
      try {
        val _columnIndexOfMrKey: Int = getColumnIndexOrThrow(_stmt, "mr_key")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfQuantityMom: Int = getColumnIndexOrThrow(_stmt, "quantity_mom")
        val _columnIndexOfAmountMom: Int = getColumnIndexOrThrow(_stmt, "amount_mom")
        val _columnIndexOfQuantityYoy: Int = getColumnIndexOrThrow(_stmt, "quantity_yoy")
        val _columnIndexOfAmountYoy: Int = getColumnIndexOrThrow(_stmt, "amount_yoy")
        val _columnIndexOfPeriodEnd: Int = getColumnIndexOrThrow(_stmt, "period_end")
        val _columnIndexOfMomEnd: Int = getColumnIndexOrThrow(_stmt, "mom_end")
        val _columnIndexOfYoyEnd: Int = getColumnIndexOrThrow(_stmt, "yoy_end")
        // Rows are appended in the order the ORDER BY clause delivers them. Callers can rely on
        // that ordering, since the list is not sorted again.
        val _result: MutableList<OverviewRow> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so the body runs once
        // per result row and not at all for an empty table.
        while (_stmt.step()) {
          val _item: OverviewRow
          val _tmpMrKey: String
          // mr_key, month and the three end columns are read as non-null text with no isNull
          // check. Only the four mom and yoy columns below are checked for NULL.
          _tmpMrKey = _stmt.getText(_columnIndexOfMrKey)
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(_columnIndexOfMonth)
          val _tmpQuantity: Long
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          // A NULL quantity_mom stays null instead of becoming 0, so callers can tell an absent
          // value from a real zero. The next three nullable columns follow the same rule.
          val _tmpQuantityMom: Long?
          if (_stmt.isNull(_columnIndexOfQuantityMom)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(_columnIndexOfQuantityMom)
          }
          val _tmpAmountMom: Long?
          if (_stmt.isNull(_columnIndexOfAmountMom)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(_columnIndexOfAmountMom)
          }
          val _tmpQuantityYoy: Long?
          if (_stmt.isNull(_columnIndexOfQuantityYoy)) {
            _tmpQuantityYoy = null
          } else {
            _tmpQuantityYoy = _stmt.getLong(_columnIndexOfQuantityYoy)
          }
          val _tmpAmountYoy: Long?
          if (_stmt.isNull(_columnIndexOfAmountYoy)) {
            _tmpAmountYoy = null
          } else {
            _tmpAmountYoy = _stmt.getLong(_columnIndexOfAmountYoy)
          }
          val _tmpPeriodEnd: String
          _tmpPeriodEnd = _stmt.getText(_columnIndexOfPeriodEnd)
          val _tmpMomEnd: String
          _tmpMomEnd = _stmt.getText(_columnIndexOfMomEnd)
          val _tmpYoyEnd: String
          _tmpYoyEnd = _stmt.getText(_columnIndexOfYoyEnd)
          _item =
              OverviewRow(_tmpMrKey,_tmpMonth,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom,_tmpQuantityYoy,_tmpAmountYoy,_tmpPeriodEnd,_tmpMomEnd,_tmpYoyEnd)
          _result.add(_item)
        }
        // The filled list is the lambda's result, and performBlocking returns it to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every representatives row, ordered by name and then by mr_id. Two representatives with
   * the same name therefore come back in a stable order, lower mr_id first.
   */
  public override fun representatives(): List<RepresentativeRow> {
    val _sql: String = "SELECT * FROM representatives ORDER BY name,mr_id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMrKey: Int = getColumnIndexOrThrow(_stmt, "mr_key")
        val _columnIndexOfMrId: Int = getColumnIndexOrThrow(_stmt, "mr_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        // The three indexes are looked up once for the whole result rather than once per row.
        val _result: MutableList<RepresentativeRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RepresentativeRow
          val _tmpMrKey: String
          _tmpMrKey = _stmt.getText(_columnIndexOfMrKey)
          val _tmpMrId: Long
          _tmpMrId = _stmt.getLong(_columnIndexOfMrId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = RepresentativeRow(_tmpMrKey,_tmpMrId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the single package_metadata row whose id is 1. If that row is missing, the method throws
   * instead of returning null, so callers should ask only after that row has been written.
   */
  public override fun metadata(): PackageMetadata {
    val _sql: String = "SELECT * FROM package_metadata WHERE id=1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfScopeRevision: Int = getColumnIndexOrThrow(_stmt, "scope_revision")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "source_revision")
        val _columnIndexOfSalesAsOf: Int = getColumnIndexOrThrow(_stmt, "sales_as_of")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "row_count")
        val _columnIndexOfRepresentativeCount: Int = getColumnIndexOrThrow(_stmt, "representative_count")
        val _columnIndexOfPharmacyCount: Int = getColumnIndexOrThrow(_stmt, "pharmacy_count")
        val _columnIndexOfDimensionCount: Int = getColumnIndexOrThrow(_stmt, "dimension_count")
        val _columnIndexOfFactCount: Int = getColumnIndexOrThrow(_stmt, "fact_count")
        val _result: PackageMetadata
        // Only the first row is mapped. Any further rows the query might return are ignored.
        if (_stmt.step()) {
          val _tmpId: Int
          // Integer columns are read through getLong and then toInt(). A stored value outside the
          // Int range keeps only its low 32 bits; for example, 4294967297 becomes 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpScopeRevision: String
          _tmpScopeRevision = _stmt.getText(_columnIndexOfScopeRevision)
          val _tmpSourceRevision: Long
          _tmpSourceRevision = _stmt.getLong(_columnIndexOfSourceRevision)
          val _tmpSalesAsOf: String
          _tmpSalesAsOf = _stmt.getText(_columnIndexOfSalesAsOf)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpRepresentativeCount: Int
          _tmpRepresentativeCount = _stmt.getLong(_columnIndexOfRepresentativeCount).toInt()
          val _tmpPharmacyCount: Int
          _tmpPharmacyCount = _stmt.getLong(_columnIndexOfPharmacyCount).toInt()
          val _tmpDimensionCount: Int
          _tmpDimensionCount = _stmt.getLong(_columnIndexOfDimensionCount).toInt()
          val _tmpFactCount: Int
          _tmpFactCount = _stmt.getLong(_columnIndexOfFactCount).toInt()
          _result =
              PackageMetadata(_tmpId,_tmpUserId,_tmpScopeRevision,_tmpSourceRevision,_tmpSalesAsOf,_tmpRowCount,_tmpRepresentativeCount,_tmpPharmacyCount,_tmpDimensionCount,_tmpFactCount)
        } else {
          // error() throws IllegalStateException with this message and leaves the lambda. The
          // finally block below still closes the statement.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dalrilio.pulse.PackageMetadata'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in pharmacies, with no mr_key filter and no key-prefix test, unlike
   * permitsPoint and territories.
   */
  public override fun pharmacyCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pharmacies"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so an empty table gives 0 through getLong. The
        // else branch covers only a step() that returns false.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-row counting pattern as pharmacyCount, applied to pharmacy_dimensions.
   */
  public override fun dimensionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pharmacy_dimensions"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same counting pattern, applied to pharmacy_facts. These three methods count the live tables,
   * whereas metadata() returns the counts stored in package_metadata.
   */
  public override fun factCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pharmacy_facts"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the distinct SKUs of one mr_key from dimension rows whose pharmacy_key starts with
   * "P:", in ascending order. NULL SKUs and SKUs that are empty after trimming spaces are
   * excluded: '  ' trims to '' and is dropped. ' A1 ' is kept exactly as stored, so ' A1 ' and
   * 'A1' both appear.
   */
  public override fun knownSkus(mr: String): List<String> {
    // SQLite's LIKE compares ASCII letters case-insensitively by default, so a key starting with
    // "p:" also passes. '%' matches any remaining characters, including none, so the key "P:" on
    // its own matches as well.
    val _sql: String = "SELECT DISTINCT sku FROM pharmacy_dimensions WHERE mr_key=? AND pharmacy_key LIKE 'P:%' AND sku IS NOT NULL AND length(trim(sku))>0 ORDER BY sku"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers parameters from 1, so the single placeholder is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mr)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only selected column. The IS NOT NULL condition lets it be read
          // without an isNull check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each distinct combination of region, region_level_1, region_level_2 and district for
   * one mr_key's pharmacies whose key starts with "P:". DISTINCT treats NULLs as equal, so two
   * pharmacies that both lack a district collapse into one path. In the ascending sort, NULLs come
   * before any text.
   */
  public override fun territories(mr: String): List<TerritoryPath> {
    val _sql: String = "SELECT DISTINCT region,region_level_1,region_level_2,district FROM pharmacies WHERE mr_key=? AND pharmacy_key LIKE 'P:%' ORDER BY region,region_level_1,region_level_2,district"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mr)
        val _result: MutableList<TerritoryPath> = mutableListOf()
        while (_stmt.step()) {
          val _item: TerritoryPath
          // Columns are read by position 0 to 3, in the order of the SELECT list. Reordering that
          // list without changing these indexes would silently swap fields.
          val _tmpRegion: String?
          if (_stmt.isNull(0)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(0)
          }
          val _tmpRegionLevel1: String?
          if (_stmt.isNull(1)) {
            _tmpRegionLevel1 = null
          } else {
            _tmpRegionLevel1 = _stmt.getText(1)
          }
          val _tmpRegionLevel2: String?
          if (_stmt.isNull(2)) {
            _tmpRegionLevel2 = null
          } else {
            _tmpRegionLevel2 = _stmt.getText(2)
          }
          val _tmpDistrict: String?
          if (_stmt.isNull(3)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(3)
          }
          // Each distinct combination becomes one TerritoryPath, and fields may be null at any
          // level.
          _item = TerritoryPath(_tmpRegion,_tmpRegionLevel1,_tmpRegionLevel2,_tmpDistrict)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many pharmacies rows match both the mr_key and the exact pharmacy_key, provided
   * that key also starts with "P:". A key such as "X:12" yields 0 even when a row with that key
   * exists. The result is above 1 only if the table holds several rows for the same pair.
   */
  public override fun permitsPoint(mr: String, key: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM pharmacies WHERE mr_key=? AND pharmacy_key=? AND pharmacy_key LIKE 'P:%'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments bind in placeholder order: mr goes to the first ? and key to the second.
        _stmt.bindText(_argIndex, mr)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        val _result: Int
        if (_stmt.step()) {
          // The single COUNT row is narrowed to Int, so the method returns 0 when nothing matches.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the pharmacies row for one mr_key and pharmacy_key under the same "P:" prefix rule as
   * permitsPoint, and returns null when nothing matches. Only the first matching row is mapped;
   * any others are ignored.
   */
  public override fun point(mr: String, key: String): PharmacyRow? {
    val _sql: String = "SELECT * FROM pharmacies WHERE mr_key=? AND pharmacy_key=? AND pharmacy_key LIKE 'P:%'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mr)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        // Column indexes are resolved after binding and before the first step.
        // getColumnIndexOrThrow therefore fails on a missing column even when no row matches.
        val _columnIndexOfMrKey: Int = getColumnIndexOrThrow(_stmt, "mr_key")
        val _columnIndexOfPharmacyKey: Int = getColumnIndexOrThrow(_stmt, "pharmacy_key")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfRegionLevel1: Int = getColumnIndexOrThrow(_stmt, "region_level_1")
        val _columnIndexOfRegionLevel2: Int = getColumnIndexOrThrow(_stmt, "region_level_2")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfChains: Int = getColumnIndexOrThrow(_stmt, "chains")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "search_text")
        // Stays null when step() finds no row; it is set to a row only in the branch below.
        val _result: PharmacyRow?
        if (_stmt.step()) {
          val _tmpMrKey: String
          _tmpMrKey = _stmt.getText(_columnIndexOfMrKey)
          val _tmpPharmacyKey: String
          _tmpPharmacyKey = _stmt.getText(_columnIndexOfPharmacyKey)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpRegion: String?
          if (_stmt.isNull(_columnIndexOfRegion)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          }
          val _tmpRegionLevel1: String?
          if (_stmt.isNull(_columnIndexOfRegionLevel1)) {
            _tmpRegionLevel1 = null
          } else {
            _tmpRegionLevel1 = _stmt.getText(_columnIndexOfRegionLevel1)
          }
          val _tmpRegionLevel2: String?
          if (_stmt.isNull(_columnIndexOfRegionLevel2)) {
            _tmpRegionLevel2 = null
          } else {
            _tmpRegionLevel2 = _stmt.getText(_columnIndexOfRegionLevel2)
          }
          val _tmpDistrict: String?
          if (_stmt.isNull(_columnIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          }
          // chains and search_text are read as non-null text. name, address and the four territory
          // columns may be null.
          val _tmpChains: String
          _tmpChains = _stmt.getText(_columnIndexOfChains)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          _result =
              PharmacyRow(_tmpMrKey,_tmpPharmacyKey,_tmpName,_tmpAddress,_tmpRegion,_tmpRegionLevel1,_tmpRegionLevel2,_tmpDistrict,_tmpChains,_tmpSearchText)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds per-month totals for one pharmacy by joining its facts to its dimension rows and
   * summing over every dimension with that mr_key and pharmacy_key. This query has no "P:" prefix
   * test. Months without facts produce no row, and the rows come back in ascending month order.
   */
  public override fun pointMonths(mr: String, key: String): List<MonthSales> {
    // Each CASE returns the sum only when no fact in the month has NULL in that column, because
    // COUNT(column) skips NULLs and COUNT(*) does not. For quantity_mom values 5, 6 and 7 the
    // result is 18. For 5, NULL and 7 the counts are 2 and 3, and with no ELSE the CASE yields
    // NULL.
    val _sql: String =
        "SELECT f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,\n" +
        "        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,\n" +
        "        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom,\n" +
        "        CASE WHEN COUNT(f.quantity_yoy)=COUNT(*) THEN SUM(f.quantity_yoy) END quantity_yoy,\n" +
        "        CASE WHEN COUNT(f.amount_yoy)=COUNT(*) THEN SUM(f.amount_yoy) END amount_yoy,\n" +
        "        MIN(f.period_end) period_end,MIN(f.mom_end) mom_end,MIN(f.yoy_end) yoy_end\n" +
        "        FROM pharmacy_facts f JOIN pharmacy_dimensions d ON d.id=f.dimension_id\n" +
        "        WHERE d.mr_key=? AND d.pharmacy_key=? GROUP BY f.month ORDER BY f.month"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // mr is bound to the first placeholder and key to the second, matching d.mr_key and
        // d.pharmacy_key.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mr)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        val _result: MutableList<MonthSales> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthSales
          val _tmpMonth: String
          // Columns are read by position 0 to 9, in the order of the SELECT list and its aliases.
          // Any change to the SELECT must keep these positions aligned.
          _tmpMonth = _stmt.getText(0)
          val _tmpQuantity: Long
          _tmpQuantity = _stmt.getLong(1)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(2)
          val _tmpQuantityMom: Long?
          if (_stmt.isNull(3)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(3)
          }
          val _tmpAmountMom: Long?
          if (_stmt.isNull(4)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(4)
          }
          val _tmpQuantityYoy: Long?
          if (_stmt.isNull(5)) {
            _tmpQuantityYoy = null
          } else {
            _tmpQuantityYoy = _stmt.getLong(5)
          }
          val _tmpAmountYoy: Long?
          if (_stmt.isNull(6)) {
            _tmpAmountYoy = null
          } else {
            _tmpAmountYoy = _stmt.getLong(6)
          }
          val _tmpPeriodEnd: String
          // MIN over text compares character by character, not numerically; for example, '10'
          // sorts below '9'. The three end values are read as non-null text.
          _tmpPeriodEnd = _stmt.getText(7)
          val _tmpMomEnd: String
          _tmpMomEnd = _stmt.getText(8)
          val _tmpYoyEnd: String
          _tmpYoyEnd = _stmt.getText(9)
          _item =
              MonthSales(_tmpMonth,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom,_tmpQuantityYoy,_tmpAmountYoy,_tmpPeriodEnd,_tmpMomEnd,_tmpYoyEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Breaks one pharmacy's facts down by SKU and month. It sums quantity and amount across matching
   * dimension rows and applies the same all-or-nothing NULL rule to the two mom columns. Dimension
   * rows with a NULL sku form one group of their own, and that group comes first in ascending
   * order.
   */
  public override fun pointSkuMonths(mr: String, key: String): List<SkuMonthSales> {
    val _sql: String =
        "SELECT d.sku,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,\n" +
        "        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,\n" +
        "        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom\n" +
        "        FROM pharmacy_facts f JOIN pharmacy_dimensions d ON d.id=f.dimension_id\n" +
        "        WHERE d.mr_key=? AND d.pharmacy_key=? GROUP BY d.sku,f.month ORDER BY d.sku,f.month"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mr)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        val _result: MutableList<SkuMonthSales> = mutableListOf()
        while (_stmt.step()) {
          val _item: SkuMonthSales
          val _tmpSku: String?
          if (_stmt.isNull(0)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(0)
          }
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(1)
          val _tmpQuantity: Long
          _tmpQuantity = _stmt.getLong(2)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(3)
          val _tmpQuantityMom: Long?
          if (_stmt.isNull(4)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(4)
          }
          val _tmpAmountMom: Long?
          if (_stmt.isNull(5)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(5)
          }
          // Each (sku, month) group becomes one SkuMonthSales, in the query's sku-then-month
          // order.
          _item = SkuMonthSales(_tmpSku,_tmpMonth,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built query and maps each row into a PharmacyRow through readPharmacyRow.
   * copyFrom and toRoomRawQuery turn the query into a RoomRawQuery. Its sql is prepared here, and
   * its binding function applies the caller's arguments before the first step.
   */
  public override fun pharmacies(query: SupportSQLiteQuery): List<PharmacyRow> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding must happen after prepare and before step. Placeholders in the caller's SQL
        // without a matching argument are left unbound.
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<PharmacyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PharmacyRow
          // readPharmacyRow resolves column names on every call, so the lookup repeats for each
          // row. A SELECT missing mr_key, pharmacy_key, chains or search_text fails on the first
          // row.
          _item = readPharmacyRow(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into PharmacyListRow, which wraps a PharmacyRow together with annual
   * and month figures. Column positions are found once before the loop with getColumnIndex, which
   * returns -1 for a name the SELECT does not produce instead of throwing.
   */
  public override fun pharmacyList(query: SupportSQLiteQuery): List<PharmacyListRow> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfAnnualQuantity: Int = getColumnIndex(_stmt, "annual_quantity")
        val _cursorIndexOfAnnualAmount: Int = getColumnIndex(_stmt, "annual_amount")
        val _cursorIndexOfMonthQuantity: Int = getColumnIndex(_stmt, "month_quantity")
        val _cursorIndexOfMonthAmount: Int = getColumnIndex(_stmt, "month_amount")
        val _cursorIndexOfMonthQuantityMom: Int = getColumnIndex(_stmt, "month_quantity_mom")
        val _cursorIndexOfMonthAmountMom: Int = getColumnIndex(_stmt, "month_amount_mom")
        val _cursorIndexOfMrKey: Int = getColumnIndex(_stmt, "mr_key")
        val _cursorIndexOfPharmacyKey: Int = getColumnIndex(_stmt, "pharmacy_key")
        val _cursorIndexOfName: Int = getColumnIndex(_stmt, "name")
        val _cursorIndexOfAddress: Int = getColumnIndex(_stmt, "address")
        val _cursorIndexOfRegion: Int = getColumnIndex(_stmt, "region")
        val _cursorIndexOfRegionLevel1: Int = getColumnIndex(_stmt, "region_level_1")
        val _cursorIndexOfRegionLevel2: Int = getColumnIndex(_stmt, "region_level_2")
        val _cursorIndexOfDistrict: Int = getColumnIndex(_stmt, "district")
        val _cursorIndexOfChains: Int = getColumnIndex(_stmt, "chains")
        val _cursorIndexOfSearchText: Int = getColumnIndex(_stmt, "search_text")
        val _result: MutableList<PharmacyListRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PharmacyListRow
          val _tmpRow: PharmacyRow
          val _tmpAnnualQuantity: Long
          // A missing annual column gives 0 rather than an error. A query that omits
          // annual_quantity still maps every row, with that figure set to 0.
          if (_cursorIndexOfAnnualQuantity == -1) {
            _tmpAnnualQuantity = 0
          } else {
            _tmpAnnualQuantity = _stmt.getLong(_cursorIndexOfAnnualQuantity)
          }
          val _tmpAnnualAmount: Long
          if (_cursorIndexOfAnnualAmount == -1) {
            _tmpAnnualAmount = 0
          } else {
            _tmpAnnualAmount = _stmt.getLong(_cursorIndexOfAnnualAmount)
          }
          val _tmpMonthQuantity: Long?
          if (_cursorIndexOfMonthQuantity == -1 || _stmt.isNull(_cursorIndexOfMonthQuantity)) {
            _tmpMonthQuantity = null
          } else {
            _tmpMonthQuantity = _stmt.getLong(_cursorIndexOfMonthQuantity)
          }
          val _tmpMonthAmount: Long?
          if (_cursorIndexOfMonthAmount == -1 || _stmt.isNull(_cursorIndexOfMonthAmount)) {
            _tmpMonthAmount = null
          } else {
            _tmpMonthAmount = _stmt.getLong(_cursorIndexOfMonthAmount)
          }
          val _tmpMonthQuantityMom: Long?
          if (_cursorIndexOfMonthQuantityMom == -1 || _stmt.isNull(_cursorIndexOfMonthQuantityMom)) {
            _tmpMonthQuantityMom = null
          } else {
            _tmpMonthQuantityMom = _stmt.getLong(_cursorIndexOfMonthQuantityMom)
          }
          val _tmpMonthAmountMom: Long?
          if (_cursorIndexOfMonthAmountMom == -1 || _stmt.isNull(_cursorIndexOfMonthAmountMom)) {
            _tmpMonthAmountMom = null
          } else {
            _tmpMonthAmountMom = _stmt.getLong(_cursorIndexOfMonthAmountMom)
          }
          val _tmpMrKey: String
          // mr_key is required: if the SELECT lacks it, error() throws IllegalStateException on
          // the first row. An empty result never reaches this check and simply returns an empty
          // list.
          if (_cursorIndexOfMrKey == -1) {
            error("Missing column 'mr_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpMrKey = _stmt.getText(_cursorIndexOfMrKey)
          }
          val _tmpPharmacyKey: String
          if (_cursorIndexOfPharmacyKey == -1) {
            error("Missing column 'pharmacy_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpPharmacyKey = _stmt.getText(_cursorIndexOfPharmacyKey)
          }
          val _tmpName: String?
          if (_cursorIndexOfName == -1 || _stmt.isNull(_cursorIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_cursorIndexOfName)
          }
          val _tmpAddress: String?
          if (_cursorIndexOfAddress == -1 || _stmt.isNull(_cursorIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_cursorIndexOfAddress)
          }
          val _tmpRegion: String?
          if (_cursorIndexOfRegion == -1 || _stmt.isNull(_cursorIndexOfRegion)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(_cursorIndexOfRegion)
          }
          val _tmpRegionLevel1: String?
          if (_cursorIndexOfRegionLevel1 == -1 || _stmt.isNull(_cursorIndexOfRegionLevel1)) {
            _tmpRegionLevel1 = null
          } else {
            _tmpRegionLevel1 = _stmt.getText(_cursorIndexOfRegionLevel1)
          }
          val _tmpRegionLevel2: String?
          if (_cursorIndexOfRegionLevel2 == -1 || _stmt.isNull(_cursorIndexOfRegionLevel2)) {
            _tmpRegionLevel2 = null
          } else {
            _tmpRegionLevel2 = _stmt.getText(_cursorIndexOfRegionLevel2)
          }
          val _tmpDistrict: String?
          if (_cursorIndexOfDistrict == -1 || _stmt.isNull(_cursorIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_cursorIndexOfDistrict)
          }
          val _tmpChains: String
          // chains and search_text are required text, so a SELECT without them fails the same way
          // as one without mr_key.
          if (_cursorIndexOfChains == -1) {
            error("Missing column 'chains' for a NON-NULL value, column not found in result.")
          } else {
            _tmpChains = _stmt.getText(_cursorIndexOfChains)
          }
          val _tmpSearchText: String
          if (_cursorIndexOfSearchText == -1) {
            error("Missing column 'search_text' for a NON-NULL value, column not found in result.")
          } else {
            _tmpSearchText = _stmt.getText(_cursorIndexOfSearchText)
          }
          // The pharmacy fields are mapped inline here rather than through readPharmacyRow, with
          // the same null and missing-column rules.
          _tmpRow =
              PharmacyRow(_tmpMrKey,_tmpPharmacyKey,_tmpName,_tmpAddress,_tmpRegion,_tmpRegionLevel1,_tmpRegionLevel2,_tmpDistrict,_tmpChains,_tmpSearchText)
          _item =
              PharmacyListRow(_tmpRow,_tmpAnnualQuantity,_tmpAnnualAmount,_tmpMonthQuantity,_tmpMonthAmount,_tmpMonthQuantityMom,_tmpMonthAmountMom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into AssortmentSku values. sku must be present; quantity, amount and
   * pharmacy_count default to 0 when the SELECT omits them.
   */
  public override fun assortmentCatalog(query: SupportSQLiteQuery): List<AssortmentSku> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfSku: Int = getColumnIndex(_stmt, "sku")
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _cursorIndexOfPharmacyCount: Int = getColumnIndex(_stmt, "pharmacy_count")
        val _result: MutableList<AssortmentSku> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssortmentSku
          val _tmpSku: String
          // A missing sku column throws on the first row. A NULL sku value in a present column is
          // read with getText, which has no isNull guard.
          if (_cursorIndexOfSku == -1) {
            error("Missing column 'sku' for a NON-NULL value, column not found in result.")
          } else {
            _tmpSku = _stmt.getText(_cursorIndexOfSku)
          }
          val _tmpQuantity: Long
          if (_cursorIndexOfQuantity == -1) {
            _tmpQuantity = 0
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long
          if (_cursorIndexOfAmount == -1) {
            _tmpAmount = 0
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          val _tmpPharmacyCount: Int
          if (_cursorIndexOfPharmacyCount == -1) {
            _tmpPharmacyCount = 0
          } else {
            // pharmacy_count is narrowed with toInt(), so values beyond the Int range keep only
            // their low 32 bits.
            _tmpPharmacyCount = _stmt.getLong(_cursorIndexOfPharmacyCount).toInt()
          }
          _item = AssortmentSku(_tmpSku,_tmpQuantity,_tmpAmount,_tmpPharmacyCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into AssortmentPoint, pairing per-pharmacy figures with a full
   * PharmacyRow. period_end and the four required pharmacy text columns must be present. The mom
   * figures may be absent or NULL, and quantity and amount default to 0 when absent.
   */
  public override fun assortmentPoints(query: SupportSQLiteQuery): List<AssortmentPoint> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        // All fifteen indexes are found once per call, so the caller's SELECT may list these
        // columns in any order.
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _cursorIndexOfQuantityMom: Int = getColumnIndex(_stmt, "quantity_mom")
        val _cursorIndexOfAmountMom: Int = getColumnIndex(_stmt, "amount_mom")
        val _cursorIndexOfPeriodEnd: Int = getColumnIndex(_stmt, "period_end")
        val _cursorIndexOfMrKey: Int = getColumnIndex(_stmt, "mr_key")
        val _cursorIndexOfPharmacyKey: Int = getColumnIndex(_stmt, "pharmacy_key")
        val _cursorIndexOfName: Int = getColumnIndex(_stmt, "name")
        val _cursorIndexOfAddress: Int = getColumnIndex(_stmt, "address")
        val _cursorIndexOfRegion: Int = getColumnIndex(_stmt, "region")
        val _cursorIndexOfRegionLevel1: Int = getColumnIndex(_stmt, "region_level_1")
        val _cursorIndexOfRegionLevel2: Int = getColumnIndex(_stmt, "region_level_2")
        val _cursorIndexOfDistrict: Int = getColumnIndex(_stmt, "district")
        val _cursorIndexOfChains: Int = getColumnIndex(_stmt, "chains")
        val _cursorIndexOfSearchText: Int = getColumnIndex(_stmt, "search_text")
        val _result: MutableList<AssortmentPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssortmentPoint
          val _tmpQuantity: Long
          if (_cursorIndexOfQuantity == -1) {
            _tmpQuantity = 0
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long
          if (_cursorIndexOfAmount == -1) {
            _tmpAmount = 0
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          val _tmpQuantityMom: Long?
          if (_cursorIndexOfQuantityMom == -1 || _stmt.isNull(_cursorIndexOfQuantityMom)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(_cursorIndexOfQuantityMom)
          }
          val _tmpAmountMom: Long?
          if (_cursorIndexOfAmountMom == -1 || _stmt.isNull(_cursorIndexOfAmountMom)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(_cursorIndexOfAmountMom)
          }
          val _tmpPeriodEnd: String
          if (_cursorIndexOfPeriodEnd == -1) {
            // period_end is required here, whereas plans treats it as optional.
            error("Missing column 'period_end' for a NON-NULL value, column not found in result.")
          } else {
            _tmpPeriodEnd = _stmt.getText(_cursorIndexOfPeriodEnd)
          }
          // _tmpRow is declared first and assigned only after all ten pharmacy values are read.
          // Kotlin's definite-assignment check accepts this because every error branch throws.
          val _tmpRow: PharmacyRow
          val _tmpMrKey: String
          if (_cursorIndexOfMrKey == -1) {
            error("Missing column 'mr_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpMrKey = _stmt.getText(_cursorIndexOfMrKey)
          }
          val _tmpPharmacyKey: String
          if (_cursorIndexOfPharmacyKey == -1) {
            error("Missing column 'pharmacy_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpPharmacyKey = _stmt.getText(_cursorIndexOfPharmacyKey)
          }
          val _tmpName: String?
          if (_cursorIndexOfName == -1 || _stmt.isNull(_cursorIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_cursorIndexOfName)
          }
          val _tmpAddress: String?
          if (_cursorIndexOfAddress == -1 || _stmt.isNull(_cursorIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_cursorIndexOfAddress)
          }
          val _tmpRegion: String?
          if (_cursorIndexOfRegion == -1 || _stmt.isNull(_cursorIndexOfRegion)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(_cursorIndexOfRegion)
          }
          val _tmpRegionLevel1: String?
          if (_cursorIndexOfRegionLevel1 == -1 || _stmt.isNull(_cursorIndexOfRegionLevel1)) {
            _tmpRegionLevel1 = null
          } else {
            _tmpRegionLevel1 = _stmt.getText(_cursorIndexOfRegionLevel1)
          }
          val _tmpRegionLevel2: String?
          if (_cursorIndexOfRegionLevel2 == -1 || _stmt.isNull(_cursorIndexOfRegionLevel2)) {
            _tmpRegionLevel2 = null
          } else {
            _tmpRegionLevel2 = _stmt.getText(_cursorIndexOfRegionLevel2)
          }
          val _tmpDistrict: String?
          if (_cursorIndexOfDistrict == -1 || _stmt.isNull(_cursorIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_cursorIndexOfDistrict)
          }
          val _tmpChains: String
          if (_cursorIndexOfChains == -1) {
            error("Missing column 'chains' for a NON-NULL value, column not found in result.")
          } else {
            _tmpChains = _stmt.getText(_cursorIndexOfChains)
          }
          val _tmpSearchText: String
          if (_cursorIndexOfSearchText == -1) {
            error("Missing column 'search_text' for a NON-NULL value, column not found in result.")
          } else {
            _tmpSearchText = _stmt.getText(_cursorIndexOfSearchText)
          }
          _tmpRow =
              PharmacyRow(_tmpMrKey,_tmpPharmacyKey,_tmpName,_tmpAddress,_tmpRegion,_tmpRegionLevel1,_tmpRegionLevel2,_tmpDistrict,_tmpChains,_tmpSearchText)
          // The pharmacy fields are nested inside the point as one PharmacyRow; the point's own
          // figures sit beside it.
          _item =
              AssortmentPoint(_tmpRow,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom,_tmpPeriodEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads exactly one summary row from a caller-built query. An aggregate SELECT without GROUP BY
   * returns one row even when nothing matches. A query that returns no rows makes this method
   * throw IllegalStateException.
   */
  public override fun assortmentTotal(query: SupportSQLiteQuery): AssortmentTotal {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        // Any of the five columns may be missing: the counts and sums default to 0, and the mom
        // figures default to null.
        val _cursorIndexOfPharmacyCount: Int = getColumnIndex(_stmt, "pharmacy_count")
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _cursorIndexOfQuantityMom: Int = getColumnIndex(_stmt, "quantity_mom")
        val _cursorIndexOfAmountMom: Int = getColumnIndex(_stmt, "amount_mom")
        val _result: AssortmentTotal
        // Only the first row is mapped; further rows are ignored.
        if (_stmt.step()) {
          val _tmpPharmacyCount: Int
          if (_cursorIndexOfPharmacyCount == -1) {
            _tmpPharmacyCount = 0
          } else {
            _tmpPharmacyCount = _stmt.getLong(_cursorIndexOfPharmacyCount).toInt()
          }
          val _tmpQuantity: Long
          if (_cursorIndexOfQuantity == -1) {
            _tmpQuantity = 0
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long
          if (_cursorIndexOfAmount == -1) {
            _tmpAmount = 0
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          val _tmpQuantityMom: Long?
          if (_cursorIndexOfQuantityMom == -1 || _stmt.isNull(_cursorIndexOfQuantityMom)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(_cursorIndexOfQuantityMom)
          }
          val _tmpAmountMom: Long?
          if (_cursorIndexOfAmountMom == -1 || _stmt.isNull(_cursorIndexOfAmountMom)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(_cursorIndexOfAmountMom)
          }
          _result =
              AssortmentTotal(_tmpPharmacyCount,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom)
        } else {
          // Thrown when step() finds no row at all. The finally block still closes the statement.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dalrilio.pulse.AssortmentTotal'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into PharmacyBrowseCell values, one per returned row. pharmacy_key,
   * month and period_end are required. sku and the mom figures may be absent or NULL, and quantity
   * and amount default to 0 when absent.
   */
  public override fun browseCells(query: SupportSQLiteQuery): List<PharmacyBrowseCell> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfPharmacyKey: Int = getColumnIndex(_stmt, "pharmacy_key")
        val _cursorIndexOfSku: Int = getColumnIndex(_stmt, "sku")
        val _cursorIndexOfMonth: Int = getColumnIndex(_stmt, "month")
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _cursorIndexOfQuantityMom: Int = getColumnIndex(_stmt, "quantity_mom")
        val _cursorIndexOfAmountMom: Int = getColumnIndex(_stmt, "amount_mom")
        val _cursorIndexOfPeriodEnd: Int = getColumnIndex(_stmt, "period_end")
        val _result: MutableList<PharmacyBrowseCell> = mutableListOf()
        while (_stmt.step()) {
          val _item: PharmacyBrowseCell
          val _tmpPharmacyKey: String
          if (_cursorIndexOfPharmacyKey == -1) {
            error("Missing column 'pharmacy_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpPharmacyKey = _stmt.getText(_cursorIndexOfPharmacyKey)
          }
          // sku may be null, so a cell can be returned without a SKU, as the NULL group in
          // pointSkuMonths produces.
          val _tmpSku: String?
          if (_cursorIndexOfSku == -1 || _stmt.isNull(_cursorIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_cursorIndexOfSku)
          }
          val _tmpMonth: String
          if (_cursorIndexOfMonth == -1) {
            error("Missing column 'month' for a NON-NULL value, column not found in result.")
          } else {
            _tmpMonth = _stmt.getText(_cursorIndexOfMonth)
          }
          val _tmpQuantity: Long
          if (_cursorIndexOfQuantity == -1) {
            _tmpQuantity = 0
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long
          if (_cursorIndexOfAmount == -1) {
            _tmpAmount = 0
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          val _tmpQuantityMom: Long?
          if (_cursorIndexOfQuantityMom == -1 || _stmt.isNull(_cursorIndexOfQuantityMom)) {
            _tmpQuantityMom = null
          } else {
            _tmpQuantityMom = _stmt.getLong(_cursorIndexOfQuantityMom)
          }
          val _tmpAmountMom: Long?
          if (_cursorIndexOfAmountMom == -1 || _stmt.isNull(_cursorIndexOfAmountMom)) {
            _tmpAmountMom = null
          } else {
            _tmpAmountMom = _stmt.getLong(_cursorIndexOfAmountMom)
          }
          val _tmpPeriodEnd: String
          if (_cursorIndexOfPeriodEnd == -1) {
            error("Missing column 'period_end' for a NON-NULL value, column not found in result.")
          } else {
            _tmpPeriodEnd = _stmt.getText(_cursorIndexOfPeriodEnd)
          }
          _item =
              PharmacyBrowseCell(_tmpPharmacyKey,_tmpSku,_tmpMonth,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom,_tmpPeriodEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built query whose rows share OverviewRow's shape and maps each row through
   * readOverviewRow. The results can then be handled the same way as the output of months().
   */
  public override fun territoryMonths(query: SupportSQLiteQuery): List<OverviewRow> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<OverviewRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: OverviewRow
          // readOverviewRow applies looser missing-column rules than months(): an absent numeric
          // column gives 0 or null instead of throwing.
          _item = readOverviewRow(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into AssortmentBreakdown values. sku is required; quantity and amount
   * default to 0 when the SELECT omits them.
   */
  public override fun assortmentBreakdown(query: SupportSQLiteQuery): List<AssortmentBreakdown> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfSku: Int = getColumnIndex(_stmt, "sku")
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _result: MutableList<AssortmentBreakdown> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssortmentBreakdown
          val _tmpSku: String
          if (_cursorIndexOfSku == -1) {
            error("Missing column 'sku' for a NON-NULL value, column not found in result.")
          } else {
            _tmpSku = _stmt.getText(_cursorIndexOfSku)
          }
          val _tmpQuantity: Long
          if (_cursorIndexOfQuantity == -1) {
            _tmpQuantity = 0
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long
          if (_cursorIndexOfAmount == -1) {
            _tmpAmount = 0
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          _item = AssortmentBreakdown(_tmpSku,_tmpQuantity,_tmpAmount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps caller-built rows into EmployeePlanRow. mr_key, month and sku_key are required, and the
   * plan figures default to 0 when absent. quantity, amount and period_end become null when absent
   * or NULL, so rows whose actual figures are NULL still map.
   */
  public override fun plans(query: SupportSQLiteQuery): List<EmployeePlanRow> {
    val _rawQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfMrKey: Int = getColumnIndex(_stmt, "mr_key")
        val _cursorIndexOfMonth: Int = getColumnIndex(_stmt, "month")
        val _cursorIndexOfSkuKey: Int = getColumnIndex(_stmt, "sku_key")
        val _cursorIndexOfSku: Int = getColumnIndex(_stmt, "sku")
        val _cursorIndexOfQuantityPlan: Int = getColumnIndex(_stmt, "quantity_plan")
        val _cursorIndexOfAmountPlan: Int = getColumnIndex(_stmt, "amount_plan")
        val _cursorIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
        val _cursorIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
        val _cursorIndexOfPeriodEnd: Int = getColumnIndex(_stmt, "period_end")
        val _result: MutableList<EmployeePlanRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmployeePlanRow
          val _tmpMrKey: String
          if (_cursorIndexOfMrKey == -1) {
            error("Missing column 'mr_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpMrKey = _stmt.getText(_cursorIndexOfMrKey)
          }
          val _tmpMonth: String
          if (_cursorIndexOfMonth == -1) {
            error("Missing column 'month' for a NON-NULL value, column not found in result.")
          } else {
            _tmpMonth = _stmt.getText(_cursorIndexOfMonth)
          }
          val _tmpSkuKey: String
          if (_cursorIndexOfSkuKey == -1) {
            error("Missing column 'sku_key' for a NON-NULL value, column not found in result.")
          } else {
            _tmpSkuKey = _stmt.getText(_cursorIndexOfSkuKey)
          }
          val _tmpSku: String?
          if (_cursorIndexOfSku == -1 || _stmt.isNull(_cursorIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_cursorIndexOfSku)
          }
          val _tmpQuantityPlan: Long
          // The plan figures are non-null Longs. An absent column gives 0, while a present column
          // is read without an isNull check.
          if (_cursorIndexOfQuantityPlan == -1) {
            _tmpQuantityPlan = 0
          } else {
            _tmpQuantityPlan = _stmt.getLong(_cursorIndexOfQuantityPlan)
          }
          val _tmpAmountPlan: Long
          if (_cursorIndexOfAmountPlan == -1) {
            _tmpAmountPlan = 0
          } else {
            _tmpAmountPlan = _stmt.getLong(_cursorIndexOfAmountPlan)
          }
          // Unlike the plan figures, actual quantity is nullable, so a NULL here reaches the
          // caller as null rather than 0.
          val _tmpQuantity: Long?
          if (_cursorIndexOfQuantity == -1 || _stmt.isNull(_cursorIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_cursorIndexOfQuantity)
          }
          val _tmpAmount: Long?
          if (_cursorIndexOfAmount == -1 || _stmt.isNull(_cursorIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getLong(_cursorIndexOfAmount)
          }
          val _tmpPeriodEnd: String?
          if (_cursorIndexOfPeriodEnd == -1 || _stmt.isNull(_cursorIndexOfPeriodEnd)) {
            _tmpPeriodEnd = null
          } else {
            _tmpPeriodEnd = _stmt.getText(_cursorIndexOfPeriodEnd)
          }
          _item =
              EmployeePlanRow(_tmpMrKey,_tmpMonth,_tmpSkuKey,_tmpSku,_tmpQuantityPlan,_tmpAmountPlan,_tmpQuantity,_tmpAmount,_tmpPeriodEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the statement's current row into a PharmacyRow by column name and does not step itself.
   * The caller must already have called step() and received true. Because indexes are looked up on
   * every call, the helper works with any column order in the caller's SELECT.
   */
  private fun readPharmacyRow(_stmt: SQLiteStatement): PharmacyRow {
    val _columnIndexOfMrKey: Int = getColumnIndex(_stmt, "mr_key")
    val _columnIndexOfPharmacyKey: Int = getColumnIndex(_stmt, "pharmacy_key")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
    val _columnIndexOfAddress: Int = getColumnIndex(_stmt, "address")
    val _columnIndexOfRegion: Int = getColumnIndex(_stmt, "region")
    val _columnIndexOfRegionLevel1: Int = getColumnIndex(_stmt, "region_level_1")
    val _columnIndexOfRegionLevel2: Int = getColumnIndex(_stmt, "region_level_2")
    val _columnIndexOfDistrict: Int = getColumnIndex(_stmt, "district")
    val _columnIndexOfChains: Int = getColumnIndex(_stmt, "chains")
    val _columnIndexOfSearchText: Int = getColumnIndex(_stmt, "search_text")
    val _tmpMrKey: String
    // A missing required column throws on the first row mapped. Optional columns below give null
    // instead.
    if (_columnIndexOfMrKey == -1) {
      error("Missing column 'mr_key' for a NON-NULL value, column not found in result.")
    } else {
      _tmpMrKey = _stmt.getText(_columnIndexOfMrKey)
    }
    val _tmpPharmacyKey: String
    if (_columnIndexOfPharmacyKey == -1) {
      error("Missing column 'pharmacy_key' for a NON-NULL value, column not found in result.")
    } else {
      _tmpPharmacyKey = _stmt.getText(_columnIndexOfPharmacyKey)
    }
    val _tmpName: String?
    if (_columnIndexOfName == -1 || _stmt.isNull(_columnIndexOfName)) {
      _tmpName = null
    } else {
      _tmpName = _stmt.getText(_columnIndexOfName)
    }
    val _tmpAddress: String?
    if (_columnIndexOfAddress == -1 || _stmt.isNull(_columnIndexOfAddress)) {
      _tmpAddress = null
    } else {
      _tmpAddress = _stmt.getText(_columnIndexOfAddress)
    }
    val _tmpRegion: String?
    if (_columnIndexOfRegion == -1 || _stmt.isNull(_columnIndexOfRegion)) {
      _tmpRegion = null
    } else {
      _tmpRegion = _stmt.getText(_columnIndexOfRegion)
    }
    val _tmpRegionLevel1: String?
    if (_columnIndexOfRegionLevel1 == -1 || _stmt.isNull(_columnIndexOfRegionLevel1)) {
      _tmpRegionLevel1 = null
    } else {
      _tmpRegionLevel1 = _stmt.getText(_columnIndexOfRegionLevel1)
    }
    val _tmpRegionLevel2: String?
    if (_columnIndexOfRegionLevel2 == -1 || _stmt.isNull(_columnIndexOfRegionLevel2)) {
      _tmpRegionLevel2 = null
    } else {
      _tmpRegionLevel2 = _stmt.getText(_columnIndexOfRegionLevel2)
    }
    val _tmpDistrict: String?
    if (_columnIndexOfDistrict == -1 || _stmt.isNull(_columnIndexOfDistrict)) {
      _tmpDistrict = null
    } else {
      _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
    }
    val _tmpChains: String
    if (_columnIndexOfChains == -1) {
      error("Missing column 'chains' for a NON-NULL value, column not found in result.")
    } else {
      _tmpChains = _stmt.getText(_columnIndexOfChains)
    }
    val _tmpSearchText: String
    if (_columnIndexOfSearchText == -1) {
      error("Missing column 'search_text' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
    }
    return PharmacyRow(_tmpMrKey,_tmpPharmacyKey,_tmpName,_tmpAddress,_tmpRegion,_tmpRegionLevel1,_tmpRegionLevel2,_tmpDistrict,_tmpChains,_tmpSearchText)
  }

  /**
   * Maps the current row into an OverviewRow by column name, using the raw-query missing-column
   * rules. mr_key, month and the three end columns are required, quantity and amount default to 0,
   * and the four mom and yoy figures become null. This is looser than months(), which throws on
   * any missing column.
   */
  private fun readOverviewRow(_stmt: SQLiteStatement): OverviewRow {
    val _columnIndexOfMrKey: Int = getColumnIndex(_stmt, "mr_key")
    val _columnIndexOfMonth: Int = getColumnIndex(_stmt, "month")
    val _columnIndexOfQuantity: Int = getColumnIndex(_stmt, "quantity")
    val _columnIndexOfAmount: Int = getColumnIndex(_stmt, "amount")
    val _columnIndexOfQuantityMom: Int = getColumnIndex(_stmt, "quantity_mom")
    val _columnIndexOfAmountMom: Int = getColumnIndex(_stmt, "amount_mom")
    val _columnIndexOfQuantityYoy: Int = getColumnIndex(_stmt, "quantity_yoy")
    val _columnIndexOfAmountYoy: Int = getColumnIndex(_stmt, "amount_yoy")
    val _columnIndexOfPeriodEnd: Int = getColumnIndex(_stmt, "period_end")
    val _columnIndexOfMomEnd: Int = getColumnIndex(_stmt, "mom_end")
    val _columnIndexOfYoyEnd: Int = getColumnIndex(_stmt, "yoy_end")
    val _tmpMrKey: String
    if (_columnIndexOfMrKey == -1) {
      error("Missing column 'mr_key' for a NON-NULL value, column not found in result.")
    } else {
      _tmpMrKey = _stmt.getText(_columnIndexOfMrKey)
    }
    val _tmpMonth: String
    if (_columnIndexOfMonth == -1) {
      error("Missing column 'month' for a NON-NULL value, column not found in result.")
    } else {
      _tmpMonth = _stmt.getText(_columnIndexOfMonth)
    }
    val _tmpQuantity: Long
    // An absent quantity gives 0; a present one is read without an isNull check.
    if (_columnIndexOfQuantity == -1) {
      _tmpQuantity = 0
    } else {
      _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
    }
    val _tmpAmount: Long
    if (_columnIndexOfAmount == -1) {
      _tmpAmount = 0
    } else {
      _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
    }
    val _tmpQuantityMom: Long?
    if (_columnIndexOfQuantityMom == -1 || _stmt.isNull(_columnIndexOfQuantityMom)) {
      _tmpQuantityMom = null
    } else {
      _tmpQuantityMom = _stmt.getLong(_columnIndexOfQuantityMom)
    }
    val _tmpAmountMom: Long?
    if (_columnIndexOfAmountMom == -1 || _stmt.isNull(_columnIndexOfAmountMom)) {
      _tmpAmountMom = null
    } else {
      _tmpAmountMom = _stmt.getLong(_columnIndexOfAmountMom)
    }
    val _tmpQuantityYoy: Long?
    if (_columnIndexOfQuantityYoy == -1 || _stmt.isNull(_columnIndexOfQuantityYoy)) {
      _tmpQuantityYoy = null
    } else {
      _tmpQuantityYoy = _stmt.getLong(_columnIndexOfQuantityYoy)
    }
    val _tmpAmountYoy: Long?
    if (_columnIndexOfAmountYoy == -1 || _stmt.isNull(_columnIndexOfAmountYoy)) {
      _tmpAmountYoy = null
    } else {
      _tmpAmountYoy = _stmt.getLong(_columnIndexOfAmountYoy)
    }
    val _tmpPeriodEnd: String
    // The three end columns are required text and throw when absent, as in the other raw-query
    // mappers.
    if (_columnIndexOfPeriodEnd == -1) {
      error("Missing column 'period_end' for a NON-NULL value, column not found in result.")
    } else {
      _tmpPeriodEnd = _stmt.getText(_columnIndexOfPeriodEnd)
    }
    val _tmpMomEnd: String
    if (_columnIndexOfMomEnd == -1) {
      error("Missing column 'mom_end' for a NON-NULL value, column not found in result.")
    } else {
      _tmpMomEnd = _stmt.getText(_columnIndexOfMomEnd)
    }
    val _tmpYoyEnd: String
    if (_columnIndexOfYoyEnd == -1) {
      error("Missing column 'yoy_end' for a NON-NULL value, column not found in result.")
    } else {
      _tmpYoyEnd = _stmt.getText(_columnIndexOfYoyEnd)
    }
    return OverviewRow(_tmpMrKey,_tmpMonth,_tmpQuantity,_tmpAmount,_tmpQuantityMom,_tmpAmountMom,_tmpQuantityYoy,_tmpAmountYoy,_tmpPeriodEnd,_tmpMomEnd,_tmpYoyEnd)
  }

  /**
   * Reports the type converters this DAO depends on. The list is empty because every column maps
   * directly to String, Long or Int.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
