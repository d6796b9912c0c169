/*
 * Gives the current calendar year in the Europe/Moscow time zone, whatever the device zone, both
 * as a plain call and as Compose state re-read every minute while in composition.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.delay

fun pulseCalendarYear(): Int =
    Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow")).get(Calendar.YEAR)

@Composable
fun rememberPulseCalendarYear(): Int {
    val year = remember { mutableIntStateOf(pulseCalendarYear()) }
    // Re-read the year every minute so the value rolls over without a restart.
    LaunchedEffect(Unit) {
        while (true) {
            year.intValue = pulseCalendarYear()
            // A real year change can show up to a minute late.
            delay(60_000)
        }
    }
    return year.intValue
}
