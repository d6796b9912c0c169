/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.dalrilio.pulse

internal fun <T> itemContentTypeAt(contentType: (T) -> Any? = defaultItemContentType, items: List<T>): (Int) -> Any? =
    { i -> contentType(items[i]) }
