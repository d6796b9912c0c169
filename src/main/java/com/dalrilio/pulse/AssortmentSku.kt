/*
 * Holds one SKU's quantity, amount and pharmacy count.
 */
package com.dalrilio.pulse

data class AssortmentSku(
  val sku: String,
  val quantity: Long,
  val amount: Long,
  val pharmacy_count: Int
)
