/*
 * Builds a key by passing each index and its item to key.
 */
package com.dalrilio.pulse

class IndexedItemKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
