package com.dalrilio.pulse

class PlanRowValueComparator(private val rubles: Boolean) : Comparator<EmployeePlanRow> {
    /**
     * Arguments are swapped so larger plans sort first; rubles picks amount_plan, otherwise
     * quantity_plan.
     */
    override fun compare(first: EmployeePlanRow, second: EmployeePlanRow): Int =
        compareValues(if (rubles) second.amount_plan else second.quantity_plan, if (rubles) first.amount_plan else first.quantity_plan)
}
