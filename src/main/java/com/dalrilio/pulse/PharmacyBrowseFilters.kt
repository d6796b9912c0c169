/*
 * Holds immutable browse filter state and turns the chosen months of one year into first-of-month
 * period strings and a display label.
 */
package com.dalrilio.pulse

data class PharmacyBrowseFilters(
    val skus: Set<String> = emptySet(),
    val allSkus: Boolean = true,
    val territories: Set<String> = emptySet(),
    val search: String = "",
    val ascending: Boolean = false,
    val card: String? = null,
    val index: Int = 0,
    val offset: Int = 0,
    val pageSize: Int = BROWSE_PAGE_STEP,
    val year: Int = pulseCalendarYear(),
    val months: Set<Int> = (0..11).toSet(), // 0-based
) {
    /**
     * Months are sorted and shifted to 1-based, so year 2024 with months {2, 0} gives
     * ["2024-01-01", "2024-03-01"].
     */
    val periods: List<String>
        get() = months.sorted().map { m -> String.format("%04d-%02d-01", year, m + 1) }

    val periodLabel: String
        get() = when (months.size) {
            // single() cannot throw here because this branch requires exactly one month.
            1 -> "${monthNames[months.single()]} $year"
            12 -> "$year · весь год"
            else -> "$year · ${months.size} мес."
        }
}
