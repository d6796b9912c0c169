/*
 * Immutable value grouping a content identifier, its baselines and a lineage identifier.
 */
package com.dalrilio.pulse

data class ContentNotice(
    val contentId: String,
    val baselines: List<ContentBaseline>,
    val lineageId: String,
)
