package com.dalrilio.pulse

/**
 * Adapts a per-row content type to index form; index must lie within items.
 */
class PlanItemContentType(private val contentType: (EmployeePlanRow) -> Any?, private val items: List<EmployeePlanRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
