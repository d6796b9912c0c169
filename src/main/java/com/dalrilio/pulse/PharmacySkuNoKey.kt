package com.dalrilio.pulse

/**
 * Returns null for any argument, so callers get no key from it.
 */
object PharmacySkuNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
