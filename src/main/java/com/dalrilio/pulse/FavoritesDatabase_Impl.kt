/*
 * Room's implementation of FavoritesDatabase: it creates, checks and tracks a single favorites
 * table at schema version 6, and hands out one shared FavoritesDao_Impl. Room calls
 * createOpenDelegate to get the hooks it runs on a connection. createAllTables builds the table
 * and the master row on a new file, onValidateSchema compares the stored table with the expected
 * shape, and onOpen starts invalidation tracking. createInvalidationTracker names favorites as the
 * only observed table, so writes through the DAO reach observers. This class supplies no
 * auto-migrations or specs.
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

/**
 * The implementation Room.databaseBuilder looks up by name for FavoritesDatabase. It holds the
 * favorites table that FavoritesDao_Impl reads and writes.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class FavoritesDatabase_Impl : FavoritesDatabase() {
  /**
   * lazy builds the DAO on the first favorites() call; every later call gets that same instance.
   */
  private val _favoritesDao: Lazy<FavoritesDao> = lazy {
    FavoritesDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 6, as FavoritesDatabase declares. The first hash must stay identical
    // to the value written into room_master_table in createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "06bc391ccd1dd7e1af29343d23000061", "06bc391ccd1dd7e1af29343d23000061") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`user_id` INTEGER NOT NULL, `mr_key` TEXT NOT NULL, `pharmacy_key` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `mr_key`, `pharmacy_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one master row. Its identity_hash is
        // the value checked against the delegate's hash when the file is opened.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '06bc391ccd1dd7e1af29343d23000061')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only favorites is dropped; room_master_table stays, and createAllTables rewrites its
        // row.
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so observers are notified of changes made through this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // PRIMARY KEY(user_id, mr_key, pharmacy_key) gives the three key columns positions 1 to 3.
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("mr_key", TableInfo.Column("mr_key", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("pharmacy_key", TableInfo.Column("pharmacy_key", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        // position is not in the primary key, so its key position is 0, while NOT NULL makes
        // notNull true.
        _columnsFavorites.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        // read takes the table's real columns, foreign keys and indices from the file. Both
        // expected sets are empty, so an extra index or foreign key on the stored table also fails
        // validation.
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          // The failure text names the entity class and prints the expected table info, then the
          // found one, for comparison.
          return ValidationResult(false, """
              |favorites(com.dalrilio.pulse.FavoriteRow).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        return ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The shadow-table and view maps are empty, so only writes to favorites invalidate observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites")
  }

  public override fun clearAllTables() {
    // false says there are no foreign keys to handle while clearing, which matches the empty
    // foreign-key set in onValidateSchema.
    super.performClear(false, "favorites")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's converters are listed under the DAO class.
    _typeConvertersMap.put(FavoritesDao::class, FavoritesDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun favorites(): FavoritesDao = _favoritesDao.value
}
