package com.dalrilio.pulse

/**
 * Maps every row to null, so all rows share one value.
 */
object NullItemKey : (EmployeePlanRow) -> Any? {
    override fun invoke(item: EmployeePlanRow): Any? = null
}
