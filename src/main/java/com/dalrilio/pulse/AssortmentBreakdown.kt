/*
 * Holds one SKU's quantity and amount as a plain value.
 */
package com.dalrilio.pulse

data class AssortmentBreakdown(
    val sku: String,
    val quantity: Long,
    val amount: Long,
)
