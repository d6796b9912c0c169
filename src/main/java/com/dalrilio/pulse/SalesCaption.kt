package com.dalrilio.pulse

private val salesComparisonMonths = listOf(
    "январю", "февралю", "марту", "апрелю", "маю", "июню",
    "июлю", "августу", "сентябрю", "октябрю", "ноябрю", "декабрю"
)

/** Names the calendar month that the reported latest sales are compared with. */
fun latestSalesComparison(salesAsOf: String): String {
    // Expects a "YYYY-MM…" prefix, with the month at indices 5–6.
    val month = salesAsOf.substring(5, 7).toInt()
    // Maps a 1-based month to the previous month's index: 3 → 1 (февралю), 1 → 11 (декабрю).
    val previousMonth = salesComparisonMonths[(month + 10) % 12]
    // January compares with December of the prior year, so that year is appended.
    val year = if (month == 1) " ${salesAsOf.take(4).toInt() - 1}" else ""
    return "Прирост к $previousMonth$year"
}
