/*
 * Registers PulseSyncWorker as a daily WorkManager job that needs a network connection, waits a
 * day before its first run and replaces any earlier schedule of the same name, then cancels the
 * one-off initial sync.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PulseSyncSchedule {
    fun update(context: Context, mobile: Boolean) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The 2-hour flex lets each run fall within the last 2 hours of every 24-hour period.
        val request = PeriodicWorkRequest.Builder(
            PulseSyncWorker::class.java,
            24,
            TimeUnit.HOURS,
            2,
            TimeUnit.HOURS,
        )
            .setInitialDelay(24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        val manager = WorkManager.getInstance(context)
        manager.enqueueUniquePeriodicWork(
            "pulse-daily-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        manager.cancelUniqueWork("pulse-initial-sync")
    }
}
