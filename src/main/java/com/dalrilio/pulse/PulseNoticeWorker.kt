/*
 * Background WorkManager job that hands its check and its returned Result to runNoticeCheck with
 * the application context.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PulseNoticeWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        return runNoticeCheck(applicationContext)
    }
}
