package com.dalrilio.pulse

// Default content type for list items: none.
internal val defaultItemContentType: (Any?) -> Any? = { null }
