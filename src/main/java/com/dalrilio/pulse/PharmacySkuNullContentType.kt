package com.dalrilio.pulse

/**
 * Returns null for any item, so all items share one content type.
 */
object PharmacySkuNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
