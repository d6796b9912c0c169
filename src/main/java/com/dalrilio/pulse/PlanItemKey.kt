package com.dalrilio.pulse

/**
 * Adapts a per-row key to index form; index must lie within items.
 */
class PlanItemKey(private val key: (EmployeePlanRow) -> Any, private val items: List<EmployeePlanRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
