/*
 * Turns stored integer measures, growth ratios and date text into display strings.
 */
package com.dalrilio.pulse

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Rubles are stored in hundredths and other measures in ten-thousandths, then rounded half-up to
 * whole units: 12345 rubles becomes 123.45, shown as 123.
 */
fun measureText(value: Long, rubles: Boolean): String {
    val decimal = BigDecimal.valueOf(value, if (rubles) 2 else 4)
        .setScale(0, RoundingMode.HALF_UP)
    val format = NumberFormat.getIntegerInstance(Locale.forLanguageTag(""))
    return format.format(decimal)
}

/** The value with its unit: rubles as "₽", boxes as "уп.". */
fun measureWithUnit(value: Long, rubles: Boolean): String =
    "${measureText(value, rubles)} ${if (rubles) "₽" else "уп."}"

/**
 * Both measureWithUnit functions would compile to the same static (long, boolean) method, so this
 * one needs its own JVM name.
 */
@JvmName("measureWithUnitOf")
fun Long.measureWithUnit(rubles: Boolean): String = measureWithUnit(this, rubles)

/**
 * A missing or non-positive base gives an empty string. Otherwise current 150 over base 120 gives
 * 1.25, minus 1, times 100, shown as "+25,0%".
 */
fun growthText(current: Long, base: Long?): String {
    if (base == null || base <= 0) return ""
    val delta = BigDecimal.valueOf(current).divide(
        BigDecimal.valueOf(base),
        12,
        RoundingMode.HALF_UP,
    ).subtract(BigDecimal.ONE).multiply(BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)
    val prefix = if (delta.signum() > 0) "+" else ""
    return prefix + delta.toPlainString().replace('.', ',') + "%"
}

/**
 * Ten-character year-month-day text is reordered to day.month.year, and any other length passes
 * through unchanged.
 */
fun dateText(value: String): String =
    if (value.length == 10) "${value.takeLast(2)}.${value.substring(5, 7)}.${value.take(4)}" else value
