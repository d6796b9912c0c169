/*
 * Immutable filter, sort and paging values; defaults filter nothing, sort descending, pages of 50.
 */
package com.dalrilio.pulse

data class AssortmentFilters(
    val skus: Set<String> = emptySet(),
    val territories: Set<String> = emptySet(),
    val search: String = "",
    val ascending: Boolean = false,
    val card: String? = null,
    val index: Int = 0,
    val offset: Int = 0,
    val pageSize: Int = 50,
)
