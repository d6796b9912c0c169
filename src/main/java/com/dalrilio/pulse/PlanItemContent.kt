package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PlanItemContent(private val items: List<EmployeePlanRow>, private val rubles: Boolean) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val row = items[index]
        // A one-element list makes totalPlan yield this row's own total.
        val total = totalPlan(listOf(row), rubles)
        // A null or blank sku falls back to the placeholder product label.
        PlanSummary(total, rubles, row.sku?.takeIf(String::isNotBlank) ?: EMPTY_PRODUCT, true)
    }
}

private const val EMPTY_PRODUCT = "Препарат не указан"
