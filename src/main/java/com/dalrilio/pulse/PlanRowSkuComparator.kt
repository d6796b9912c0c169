package com.dalrilio.pulse

import kotlin.comparisons.compareValues

class PlanRowSkuComparator(private val thenBy: Comparator<EmployeePlanRow>) : Comparator<EmployeePlanRow> {
    /**
     * thenBy decides first; sku only breaks its ties, with a null sku ordered first.
     */
    override fun compare(first: EmployeePlanRow, second: EmployeePlanRow): Int =
        thenBy.compare(first, second).takeIf { it != 0 } ?: compareValues(first.sku, second.sku)
}
