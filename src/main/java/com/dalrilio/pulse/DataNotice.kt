/*
 * Holds a notice's id and installed flag; targetPackage defaults to the id.
 */
package com.dalrilio.pulse

data class DataNotice(val id: String, val installed: Boolean, val targetPackage: String = id)
