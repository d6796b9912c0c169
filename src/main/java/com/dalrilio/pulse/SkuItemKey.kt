/*
 * Turns a key function over items into one over indices by looking up items[index] first.
 */
package com.dalrilio.pulse

class SkuItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
