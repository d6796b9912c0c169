/*
 * A content-type function that returns null for every item, so the lazy list treats all items as
 * one type.
 */
package com.dalrilio.pulse

object SkuItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
