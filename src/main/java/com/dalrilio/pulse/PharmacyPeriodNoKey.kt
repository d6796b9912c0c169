package com.dalrilio.pulse

/**
 * Returns null for any argument, so callers get no key from it.
 */
object PharmacyPeriodNoKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
