/*
 * Turns a content-type function over items into one over indices by reading items[index] first.
 */
package com.dalrilio.pulse

class SkuItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
