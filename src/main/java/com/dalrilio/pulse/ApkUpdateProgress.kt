/*
 * Progress snapshot holding a label and received and total counts, both zero by default.
 */
package com.dalrilio.pulse

data class ApkUpdateProgress(val label: String, val received: Long = 0L, val total: Long = 0L)
