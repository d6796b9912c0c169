/*
 * Orders a slice's points by ruble amount or by quantity, in either direction, and keeps the first
 * size of them.
 */
package com.dalrilio.pulse

data class PharmacyBrowseSlice(
    val catalog: List<AssortmentSku>,
    val points: List<AssortmentPoint>,
    val total: AssortmentTotal,
) {
    fun page(rubles: Boolean, ascending: Boolean, size: Int) =
        points
            .sortedWith(
                compareBy<AssortmentPoint> { if (rubles) it.amount else it.quantity }
                    .let { if (ascending) it else it.reversed() }
                    .thenBy { it.point.name }.thenBy { it.point.address }.thenBy { it.point.pharmacy_key },
            )
            .take(size)
}
