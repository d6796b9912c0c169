package com.dalrilio.pulse

/**
 * Returns null for any argument, so callers get no key from it.
 */
object PharmacyPeriodNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
