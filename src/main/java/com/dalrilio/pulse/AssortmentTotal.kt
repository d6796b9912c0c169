/*
 * Holds assortment totals with nullable quantity_mom and amount_mom values.
 */
package com.dalrilio.pulse

data class AssortmentTotal(
  val pharmacy_count: Int,
  val quantity: Long,
  val amount: Long,
  val quantity_mom: Long?,
  val amount_mom: Long?
)
