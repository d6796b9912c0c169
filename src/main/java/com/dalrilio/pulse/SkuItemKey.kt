package com.dalrilio.pulse

/**
 * Maps a list index to the key of the item at that index. The index must be within items.
 */
class SkuItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
