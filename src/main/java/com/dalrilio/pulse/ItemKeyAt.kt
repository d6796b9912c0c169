/*
 * Turns an optional per-item key function into an index lookup; a null key gives null.
 */
package com.dalrilio.pulse

internal fun <T> itemKeyAt(key: ((T) -> Any)?, items: List<T>): ((Int) -> Any)? =
    if (key == null) null else { i -> key(items[i]) }
