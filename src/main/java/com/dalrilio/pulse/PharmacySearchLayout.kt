/*
 * Bundles three boolean layout flags, compared by value as a data class.
 */
package com.dalrilio.pulse

internal data class PharmacySearchLayout(
    val wide: Boolean,
    val compact: Boolean,
    val shortWindow: Boolean,
)
