package com.dalrilio.pulse

/**
 * Holds one pharmacy row together with its monthly totals and its per-SKU monthly sales.
 */
internal data class PharmacyCardData(
    val point: PharmacyRow,
    val months: List<MonthSales>,
    val skuMonths: List<SkuMonthSales>,
) {
    /** PharmacyCardData.load, the card read the browse screen calls, stands in PharmacyCard.kt. */
    companion object
}
