package com.dalrilio.pulse

import java.util.Calendar

/**
 * Notifications are posted Monday to Friday, 09:00 to 18:00 device time, holidays included.
 */
object NoticeWindow {
    private const val START_HOUR = 9
    private const val END_HOUR = 18

    /**
     * Returns now when it falls inside the window, else the start of the next window.
     */
    fun next(now: Long): Long {
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        if (weekday(calendar) && calendar.get(Calendar.HOUR_OF_DAY) in START_HOUR until END_HOUR) return now
        // From 18:00 on, the next window opens on a later day.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= END_HOUR) calendar.add(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, START_HOUR)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        while (!weekday(calendar)) calendar.add(Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis
    }

    private fun weekday(calendar: Calendar): Boolean =
        calendar.get(Calendar.DAY_OF_WEEK) !in setOf(Calendar.SATURDAY, Calendar.SUNDAY)
}
