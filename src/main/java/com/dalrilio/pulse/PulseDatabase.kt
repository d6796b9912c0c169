package com.dalrilio.pulse

import androidx.room.RoomDatabase

/**
 * overview() is the only DAO accessor declared here.
 */
abstract class PulseDatabase : RoomDatabase() { abstract fun overview(): OverviewDao }
