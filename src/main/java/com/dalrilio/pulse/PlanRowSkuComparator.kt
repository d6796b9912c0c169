package com.dalrilio.pulse

class PlanRowSkuComparator(private val primary: Comparator<EmployeePlanRow>) : Comparator<EmployeePlanRow> {
    /**
     * primary decides first; sku only breaks its ties, with a null sku ordered first.
     */
    override fun compare(first: EmployeePlanRow, second: EmployeePlanRow): Int =
        primary.compare(first, second).takeIf { it != 0 } ?: compareValues(first.sku, second.sku)
}
