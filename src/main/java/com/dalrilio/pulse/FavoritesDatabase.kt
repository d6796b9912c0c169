/*
 * Room database at schema version 6 whose only entity is FavoriteRow, reached through favorites().
 */
package com.dalrilio.pulse

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        FavoriteRow::class,
    ],
    version = 6,
    exportSchema = false,
)
abstract class FavoritesDatabase : RoomDatabase() {
    abstract fun favorites(): FavoritesDao
}
