/*
 * Immutable value pairing a package and content identifier with a changed flag.
 */
package com.dalrilio.pulse

data class ContentBaseline(
    val packageId: String,
    val contentId: String,
    val changed: Boolean,
)
