/*
 * Pairs a sku and month with quantity, amount and nullable _mom figures.
 */
package com.dalrilio.pulse

data class SkuMonthSales(
  val sku: String?,
  val month: String,
  val quantity: Long,
  val amount: Long,
  val quantity_mom: Long?,
  val amount_mom: Long?
)
