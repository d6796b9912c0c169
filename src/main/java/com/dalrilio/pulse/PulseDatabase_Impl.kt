/*
 * Defines the concrete Room database for the pulse data: six tables link representatives to their
 * pharmacies, pharmacies to dimension rows, and dimension rows to monthly fact rows, with a
 * per-representative monthly overview and a package metadata table alongside. createOpenDelegate
 * gives Room the DDL that builds this schema, the checks that validate an existing file against
 * it, and the open hook that turns on foreign key enforcement and starts the invalidation tracker.
 * The table names used in createAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables must stay in step. A column changed in the DDL but not in the matching TableInfo
 * makes validation fail on open. The single OverviewDao is built lazily and shared through
 * overview().
 */
package com.dalrilio.pulse

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class PulseDatabase_Impl : PulseDatabase() {
  /**
   * Built on the first call to overview() and reused afterwards; Kotlin's default lazy mode
   * synchronizes, so concurrent first calls still construct only one OverviewDao_Impl.
   */
  private val _overviewDao: Lazy<OverviewDao> = lazy {
    OverviewDao_Impl(this)
  }

  /**
   * Returns the delegate Room uses to create, validate and open the file; its methods hold the
   * only description of the schema that the database checks against.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (3) and identity hashes; the first hash must stay equal
    // to the value written into room_master_table in createAllTables, or the stored and expected
    // identities will differ.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "8bfc148928084c426d110e855e498057", "270c63146a50a2102cb8fd2ec88c2dfb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per (mr_key, month) pair. The four mom/yoy columns are the only nullable ones,
        // so a row can hold a month's totals without a comparison value. With foreign keys on, its
        // mr_key must already exist in representatives.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monthly_overview` (`mr_key` TEXT NOT NULL, `month` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `quantity_mom` INTEGER, `amount_mom` INTEGER, `quantity_yoy` INTEGER, `amount_yoy` INTEGER, `period_end` TEXT NOT NULL, `mom_end` TEXT NOT NULL, `yoy_end` TEXT NOT NULL, PRIMARY KEY(`mr_key`, `month`), FOREIGN KEY(`mr_key`) REFERENCES `representatives`(`mr_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Keyed by id alone. The three count columns default to 0, so an insert that omits them
        // still satisfies NOT NULL; validation below expects that same "0" default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `package_metadata` (`id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `scope_revision` TEXT NOT NULL, `source_revision` INTEGER NOT NULL, `sales_as_of` TEXT NOT NULL, `row_count` INTEGER NOT NULL, `representative_count` INTEGER NOT NULL, `pharmacy_count` INTEGER NOT NULL DEFAULT 0, `dimension_count` INTEGER NOT NULL DEFAULT 0, `fact_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Parent table for both monthly_overview and pharmacies, so its rows must be inserted
        // before rows that reference them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `representatives` (`mr_key` TEXT NOT NULL, `mr_id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`mr_key`))")
        // The key is the pair, so the same pharmacy_key may appear once under each mr_key; for
        // example ("a", "p1") and ("b", "p1") are two distinct rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pharmacies` (`mr_key` TEXT NOT NULL, `pharmacy_key` TEXT NOT NULL, `name` TEXT, `address` TEXT, `region` TEXT, `region_level_1` TEXT, `region_level_2` TEXT, `district` TEXT, `chains` TEXT NOT NULL, `search_text` TEXT NOT NULL, PRIMARY KEY(`mr_key`, `pharmacy_key`), FOREIGN KEY(`mr_key`) REFERENCES `representatives`(`mr_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // The integer id is what pharmacy_facts references; the (mr_key, pharmacy_key) pair must
        // match an existing pharmacies row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pharmacy_dimensions` (`id` INTEGER NOT NULL, `analytic_key` TEXT NOT NULL, `mr_key` TEXT NOT NULL, `pharmacy_key` TEXT NOT NULL, `manager_name` TEXT, `sku` TEXT, `chain_name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`mr_key`, `pharmacy_key`) REFERENCES `pharmacies`(`mr_key`, `pharmacy_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Because this index is unique, a plain insert of a second dimension row with an
        // analytic_key already present fails with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pharmacy_dimensions_analytic_key` ON `pharmacy_dimensions` (`analytic_key`)")
        // Non-unique index on the child side of the foreign key to pharmacies, so lookups of
        // dimension rows by pharmacy pair do not scan the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pharmacy_dimensions_mr_key_pharmacy_key` ON `pharmacy_dimensions` (`mr_key`, `pharmacy_key`)")
        // One row per (dimension_id, month), with the same measure and end-date columns as
        // monthly_overview; dimension_id must name an existing pharmacy_dimensions id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pharmacy_facts` (`dimension_id` INTEGER NOT NULL, `month` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `quantity_mom` INTEGER, `amount_mom` INTEGER, `quantity_yoy` INTEGER, `amount_yoy` INTEGER, `period_end` TEXT NOT NULL, `mom_end` TEXT NOT NULL, `yoy_end` TEXT NOT NULL, PRIMARY KEY(`dimension_id`, `month`), FOREIGN KEY(`dimension_id`) REFERENCES `pharmacy_dimensions`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Row 42 holds the identity hash; INSERT OR REPLACE keeps a single row even if this runs
        // again on an existing file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8bfc148928084c426d110e855e498057')")
      }

      // Drops only the six entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `monthly_overview`")
        connection.execSQL("DROP TABLE IF EXISTS `package_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `representatives`")
        connection.execSQL("DROP TABLE IF EXISTS `pharmacies`")
        connection.execSQL("DROP TABLE IF EXISTS `pharmacy_dimensions`")
        connection.execSQL("DROP TABLE IF EXISTS `pharmacy_facts`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Runs on each open so that the tables listed in createInvalidationTracker are tracked on
        // this connection.
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before a migration runs; the shadow table map below is empty, so
      // this schema declares no FTS tables of its own.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Rebuilds the expected TableInfo for each table, reads the actual one from the connection
      // and compares them one table at a time, returning a failure on the first mismatch so later
      // tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsMonthlyOverview: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary key position and default value;
        // positions 1 and 2 here mirror PRIMARY KEY(`mr_key`, `month`), and 0 marks a column
        // outside the key.
        _columnsMonthlyOverview.put("mr_key", TableInfo.Column("mr_key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("month", TableInfo.Column("month", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("quantity_mom", TableInfo.Column("quantity_mom", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("amount_mom", TableInfo.Column("amount_mom", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("quantity_yoy", TableInfo.Column("quantity_yoy", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("amount_yoy", TableInfo.Column("amount_yoy", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("period_end", TableInfo.Column("period_end", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("mom_end", TableInfo.Column("mom_end", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyOverview.put("yoy_end", TableInfo.Column("yoy_end", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonthlyOverview: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the parent table, the on-delete and on-update actions, the child columns
        // and the parent columns, matching the REFERENCES clause in the DDL.
        _foreignKeysMonthlyOverview.add(TableInfo.ForeignKey("representatives", "NO ACTION", "NO ACTION", listOf("mr_key"), listOf("mr_key")))
        // monthly_overview has no indexes, so an empty set is expected; any index added to the
        // live table would make the comparison fail.
        val _indicesMonthlyOverview: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMonthlyOverview: TableInfo = TableInfo("monthly_overview",
            _columnsMonthlyOverview, _foreignKeysMonthlyOverview, _indicesMonthlyOverview)
        // Reads the live table's columns, foreign keys and indexes from the open connection.
        val _existingMonthlyOverview: TableInfo = read(connection, "monthly_overview")
        // Any difference in column type, nullability, key position, default, foreign key or index
        // makes the two TableInfo values unequal.
        if (!_infoMonthlyOverview.equals(_existingMonthlyOverview)) {
          // The message names the table and its row class, then prints expected and found so the
          // mismatch can be diffed by eye.
          return ValidationResult(false, """
              |monthly_overview(com.dalrilio.pulse.OverviewRow).
              | Expected:
              |""".trimMargin() + _infoMonthlyOverview + """
              |
              | Found:
              |""".trimMargin() + _existingMonthlyOverview)
        }
        val _columnsPackageMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPackageMetadata.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("scope_revision", TableInfo.Column("scope_revision", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("source_revision", TableInfo.Column("source_revision",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("sales_as_of", TableInfo.Column("sales_as_of", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("row_count", TableInfo.Column("row_count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("representative_count",
            TableInfo.Column("representative_count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as text, so "0" here must stay in step with DEFAULT 0 in
        // createAllTables for this and the next two columns.
        _columnsPackageMetadata.put("pharmacy_count", TableInfo.Column("pharmacy_count", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("dimension_count", TableInfo.Column("dimension_count",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageMetadata.put("fact_count", TableInfo.Column("fact_count", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPackageMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPackageMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPackageMetadata: TableInfo = TableInfo("package_metadata",
            _columnsPackageMetadata, _foreignKeysPackageMetadata, _indicesPackageMetadata)
        val _existingPackageMetadata: TableInfo = read(connection, "package_metadata")
        if (!_infoPackageMetadata.equals(_existingPackageMetadata)) {
          return ValidationResult(false, """
              |package_metadata(com.dalrilio.pulse.PackageMetadata).
              | Expected:
              |""".trimMargin() + _infoPackageMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingPackageMetadata)
        }
        // representatives has no foreign keys or indexes of its own; only its columns are
        // compared.
        val _columnsRepresentatives: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRepresentatives.put("mr_key", TableInfo.Column("mr_key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepresentatives.put("mr_id", TableInfo.Column("mr_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepresentatives.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRepresentatives: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRepresentatives: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRepresentatives: TableInfo = TableInfo("representatives", _columnsRepresentatives,
            _foreignKeysRepresentatives, _indicesRepresentatives)
        val _existingRepresentatives: TableInfo = read(connection, "representatives")
        if (!_infoRepresentatives.equals(_existingRepresentatives)) {
          return ValidationResult(false, """
              |representatives(com.dalrilio.pulse.RepresentativeRow).
              | Expected:
              |""".trimMargin() + _infoRepresentatives + """
              |
              | Found:
              |""".trimMargin() + _existingRepresentatives)
        }
        val _columnsPharmacies: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPharmacies.put("mr_key", TableInfo.Column("mr_key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("pharmacy_key", TableInfo.Column("pharmacy_key", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        // These six descriptive columns are nullable, while chains and search_text must always be
        // set.
        _columnsPharmacies.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("address", TableInfo.Column("address", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("region", TableInfo.Column("region", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("region_level_1", TableInfo.Column("region_level_1", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("region_level_2", TableInfo.Column("region_level_2", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("district", TableInfo.Column("district", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("chains", TableInfo.Column("chains", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacies.put("search_text", TableInfo.Column("search_text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPharmacies: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same parent link as monthly_overview: each pharmacy row's mr_key must exist in
        // representatives.
        _foreignKeysPharmacies.add(TableInfo.ForeignKey("representatives", "NO ACTION", "NO ACTION", listOf("mr_key"), listOf("mr_key")))
        val _indicesPharmacies: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPharmacies: TableInfo = TableInfo("pharmacies", _columnsPharmacies,
            _foreignKeysPharmacies, _indicesPharmacies)
        val _existingPharmacies: TableInfo = read(connection, "pharmacies")
        if (!_infoPharmacies.equals(_existingPharmacies)) {
          return ValidationResult(false, """
              |pharmacies(com.dalrilio.pulse.PharmacyRow).
              | Expected:
              |""".trimMargin() + _infoPharmacies + """
              |
              | Found:
              |""".trimMargin() + _existingPharmacies)
        }
        val _columnsPharmacyDimensions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Only id carries key position 1; the mr_key and pharmacy_key pair is a foreign key here,
        // not part of the primary key.
        _columnsPharmacyDimensions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("analytic_key", TableInfo.Column("analytic_key", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("mr_key", TableInfo.Column("mr_key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("pharmacy_key", TableInfo.Column("pharmacy_key", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("manager_name", TableInfo.Column("manager_name", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("sku", TableInfo.Column("sku", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyDimensions.put("chain_name", TableInfo.Column("chain_name", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPharmacyDimensions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // A two-column key: both columns must match one pharmacies row together, not each on its
        // own.
        _foreignKeysPharmacyDimensions.add(TableInfo.ForeignKey("pharmacies", "NO ACTION", "NO ACTION", listOf("mr_key", "pharmacy_key"), listOf("mr_key", "pharmacy_key")))
        val _indicesPharmacyDimensions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, unique flag, columns and sort orders; the name must match the
        // one in the CREATE INDEX statement exactly.
        _indicesPharmacyDimensions.add(TableInfo.Index("index_pharmacy_dimensions_analytic_key",
            true, listOf("analytic_key"), listOf("ASC")))
        // Listed with two ASC orders because the index covers two columns; changing column order
        // here or in the DDL alone breaks validation.
        _indicesPharmacyDimensions.add(TableInfo.Index("index_pharmacy_dimensions_mr_key_pharmacy_key",
            false, listOf("mr_key", "pharmacy_key"), listOf("ASC", "ASC")))
        val _infoPharmacyDimensions: TableInfo = TableInfo("pharmacy_dimensions",
            _columnsPharmacyDimensions, _foreignKeysPharmacyDimensions, _indicesPharmacyDimensions)
        val _existingPharmacyDimensions: TableInfo = read(connection, "pharmacy_dimensions")
        if (!_infoPharmacyDimensions.equals(_existingPharmacyDimensions)) {
          return ValidationResult(false, """
              |pharmacy_dimensions(com.dalrilio.pulse.PharmacyDimensionRow).
              | Expected:
              |""".trimMargin() + _infoPharmacyDimensions + """
              |
              | Found:
              |""".trimMargin() + _existingPharmacyDimensions)
        }
        val _columnsPharmacyFacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // dimension_id and month carry key positions 1 and 2, mirroring PRIMARY
        // KEY(`dimension_id`, `month`).
        _columnsPharmacyFacts.put("dimension_id", TableInfo.Column("dimension_id", "INTEGER", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("month", TableInfo.Column("month", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("quantity_mom", TableInfo.Column("quantity_mom", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("amount_mom", TableInfo.Column("amount_mom", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("quantity_yoy", TableInfo.Column("quantity_yoy", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("amount_yoy", TableInfo.Column("amount_yoy", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("period_end", TableInfo.Column("period_end", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("mom_end", TableInfo.Column("mom_end", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPharmacyFacts.put("yoy_end", TableInfo.Column("yoy_end", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPharmacyFacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The child column dimension_id maps to the parent column id, so the two lists differ by
        // name but align by position.
        _foreignKeysPharmacyFacts.add(TableInfo.ForeignKey("pharmacy_dimensions", "NO ACTION", "NO ACTION", listOf("dimension_id"), listOf("id")))
        val _indicesPharmacyFacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPharmacyFacts: TableInfo = TableInfo("pharmacy_facts", _columnsPharmacyFacts,
            _foreignKeysPharmacyFacts, _indicesPharmacyFacts)
        val _existingPharmacyFacts: TableInfo = read(connection, "pharmacy_facts")
        if (!_infoPharmacyFacts.equals(_existingPharmacyFacts)) {
          return ValidationResult(false, """
              |pharmacy_facts(com.dalrilio.pulse.PharmacyFactRow).
              | Expected:
              |""".trimMargin() + _infoPharmacyFacts + """
              |
              | Found:
              |""".trimMargin() + _existingPharmacyFacts)
        }
        // Reached only when all six tables matched.
        return ValidationResult(true, null)
      }

      // No rows are seeded after creation; createAllTables is all that runs for a new file.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty: no FTS shadow tables and no views are declared, so only the six base
   * tables are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observers are notified of writes only to tables named here, so a new table must be added to
    // this list as well.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "monthly_overview",
        "package_metadata", "representatives", "pharmacies", "pharmacy_dimensions",
        "pharmacy_facts")
  }

  /**
   * Deletes all rows while keeping the tables, which is why the order of names matters under
   * enforced foreign keys.
   */
  public override fun clearAllTables() {
    // Child tables come first (facts, then dimensions, pharmacies, representatives) so no row is
    // deleted while another still references it; true tells the base class the schema has foreign
    // keys.
    super.performClear(true, "monthly_overview", "package_metadata", "pharmacy_facts",
        "pharmacy_dimensions", "pharmacies", "representatives")
  }

  /**
   * Tells the base class which type converter classes each DAO needs, so missing converters can be
   * detected when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list for OverviewDao comes from OverviewDao_Impl itself.
    _typeConvertersMap.put(OverviewDao::class, OverviewDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list: no version step between schemas is handled by auto-migration here.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily created OverviewDao instance.
   */
  public override fun overview(): OverviewDao = _overviewDao.value
}
