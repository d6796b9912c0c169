package com.dalrilio.pulse

/**
 * Ignores its argument and always returns null, whatever item it is given.
 */
object SkuItemNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
