/*
 * Implements FavoritesDao by binding arguments to prepared SQLite statements inside
 * performBlocking. Queries run read-only and build lists by stepping rows. Put and remove run as
 * writes in a transaction. Every statement is closed in finally, so a failure while binding or
 * reading still releases it.
 */
package com.dalrilio.pulse

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class FavoritesDao_Impl(
  __db: RoomDatabase,
) : FavoritesDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteRow: EntityInsertAdapter<FavoriteRow>
  init {
    this.__db = __db
    // Built once and reused by every put; bind order must follow the INSERT column list.
    this.__insertAdapterOfFavoriteRow = object : EntityInsertAdapter<FavoriteRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`user_id`,`mr_key`,`pharmacy_key`,`position`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteRow) {
        // Slots are 1-based: slot 1 is user_id and slot 4 is position.
        statement.bindLong(1, entity.user_id)
        statement.bindText(2, entity.mr_key)
        statement.bindText(3, entity.pharmacy_key)
        statement.bindLong(4, entity.position)
      }
    }
  }

  /**
   * Calling put twice for one key triple with positions 1 then 3 leaves one row at position 3.
   */
  public override fun put(row: FavoriteRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteRow.insert(_connection, row)
  }

  public override fun mrKeys(user: Long): List<String> {
    val _sql: String = "SELECT DISTINCT mr_key FROM favorites WHERE user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user)
        val _result: MutableList<String> = mutableListOf()
        // Column 0 is the only selected column; DISTINCT makes three favorites under one mr_key
        // yield that key once, and no match yields an empty list.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun rows(user: Long, mr: String): List<FavoriteRow> {
    val _sql: String = "SELECT * FROM favorites WHERE user_id=? AND mr_key=? ORDER BY position,pharmacy_key"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user)
        _argIndex = 2
        _stmt.bindText(_argIndex, mr)
        // Indices are found by name after SELECT *, so table column order does not matter; a
        // missing column throws.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMrKey: Int = getColumnIndexOrThrow(_stmt, "mr_key")
        val _columnIndexOfPharmacyKey: Int = getColumnIndexOrThrow(_stmt, "pharmacy_key")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<FavoriteRow> = mutableListOf()
        // The list keeps the query order: position first, pharmacy_key breaking ties.
        while (_stmt.step()) {
          val _item: FavoriteRow
          val _tmpUser_id: Long
          _tmpUser_id = _stmt.getLong(_columnIndexOfUserId)
          val _tmpMr_key: String
          _tmpMr_key = _stmt.getText(_columnIndexOfMrKey)
          val _tmpPharmacy_key: String
          _tmpPharmacy_key = _stmt.getText(_columnIndexOfPharmacyKey)
          val _tmpPosition: Long
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition)
          _item = FavoriteRow(_tmpUser_id,_tmpMr_key,_tmpPharmacy_key,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun remove(
    user: Long,
    mr: String,
    key: String,
  ) {
    val _sql: String = "DELETE FROM favorites WHERE user_id=? AND mr_key=? AND pharmacy_key=?"
    // Removing a triple that has no row changes nothing and raises no error.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user)
        _argIndex = 2
        _stmt.bindText(_argIndex, mr)
        _argIndex = 3
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * FavoriteRow needs no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
