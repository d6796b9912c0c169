/*
 * Holds loaded overview data, busy flag, message, month rows, territory state and selection and
 * sync callbacks.
 */
package com.dalrilio.pulse

/**
 * Every field defaults, so DataStatus() is an idle state with nothing loaded and callbacks that do
 * nothing.
 */
data class DataStatus(
    val loaded: LoadedOverview? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val selectedMr: RepresentativeRow? = null,
    val months: List<OverviewRow> = emptyList(),
    val selectMr: (String) -> Unit = {},
    val sync: () -> Unit = {},
    val territory: SharedTerritoryState? = null
)
