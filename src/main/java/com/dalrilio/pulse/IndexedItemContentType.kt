/*
 * Returns a null content type for every index; items[index] throws when out of range.
 */
package com.dalrilio.pulse

class IndexedItemContentType<T : Any>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
