package com.dalrilio.pulse

/**
 * Maps every row to null, so all rows share one value.
 */
object NullItemContentType : (EmployeePlanRow) -> Any? {
    override fun invoke(item: EmployeePlanRow): Any? = null
}
