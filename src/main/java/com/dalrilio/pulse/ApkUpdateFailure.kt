/*
 * Exception tagged with an ApkFailure, whose name becomes the exception message.
 */
package com.dalrilio.pulse

class ApkUpdateFailure(val reason: ApkFailure, cause: Throwable? = null) : Exception(reason.name, cause)
