package com.dalrilio.pulse

/**
 * target is always present; actual and periodEnd may be null.
 */
data class PlanTotal(val target: Long, val actual: Long?, val periodEnd: String?)
