package com.dalrilio.pulse

import java.io.File

/**
 * Pairs an update offer with the local file prepared for it.
 */
data class PreparedAppUpdate(val offer: AppUpdateOffer, val file: File)
