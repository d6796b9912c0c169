/*
 * Row keyed by mr_key, month and sku_key; plan figures are required, the other values nullable.
 */
package com.dalrilio.pulse

data class EmployeePlanRow(
    val mr_key: String,
    val month: String,
    val sku_key: String,
    val sku: String?,
    val quantity_plan: Long,
    val amount_plan: Long,
    val quantity: Long?,
    val amount: Long?,
    val period_end: String?,
)
