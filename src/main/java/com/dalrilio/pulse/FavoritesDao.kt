/*
 * Declares Room queries on the favorites table, each scoped by user and usually mr_key; rows
 * return sorted by position, then pharmacy_key.
 */
package com.dalrilio.pulse

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoritesDao {
    /**
     * With REPLACE, putting an existing user, mr_key and pharmacy_key triple overwrites its
     * position instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(row: FavoriteRow)

    @Query("SELECT DISTINCT mr_key FROM favorites WHERE user_id=:user")
    fun mrKeys(user: Long): List<String>

    @Query("SELECT * FROM favorites WHERE user_id=:user AND mr_key=:mr ORDER BY position,pharmacy_key")
    fun rows(user: Long, mr: String): List<FavoriteRow>

    @Query("DELETE FROM favorites WHERE user_id=:user AND mr_key=:mr AND pharmacy_key=:key")
    fun remove(user: Long, mr: String, key: String)
}
