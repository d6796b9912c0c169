/*
 * Room row in favorites, unique per user, mr_key and pharmacy_key, ordered by position.
 */
package com.dalrilio.pulse

import androidx.room.Entity

@Entity(tableName = "favorites", primaryKeys = ["user_id", "mr_key", "pharmacy_key"])
data class FavoriteRow(
    val user_id: Long,
    val mr_key: String,
    val pharmacy_key: String,
    val position: Long,
)
