package com.dalrilio.pulse

import android.content.Context

/** Preserves the real fatal-error category and first Pulse frame without sending
 *  messages, paths, account data, stacks, or arbitrary text to a backend. */
object SafeCrashReport {
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        // Prevents chaining this handler to itself when install runs twice.
        if (installed) return
        val preferences = context.applicationContext
            .getSharedPreferences("pulse-diagnostics", Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Only the first frame inside the app package is kept. With none, the frame is
                // stored as null.
                val appFrame = throwable.stackTrace.firstOrNull { it.className.startsWith("com.dalrilio.pulse.") }
                // commit() rather than apply() so the write completes before the process dies.
                preferences.edit()
                    .putString("type", throwable.javaClass.name.take(180))
                    .putString("frame", appFrame?.let { "${it.className}.${it.methodName}:${it.lineNumber}" }?.take(180))
                    .commit()
            } catch (_: Exception) {
                // The original Android crash handling must proceed even when auxiliary storage fails.
            }
            // The previous handler always runs afterwards. Without one, nothing further happens
            // here.
            previous?.uncaughtException(thread, throwable)
        }
        installed = true
    }
}
