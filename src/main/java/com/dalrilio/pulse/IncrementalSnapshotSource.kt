package com.dalrilio.pulse

import java.io.File

/**
 * The encrypted base file that a delta with remaps is rebuilt from, and the password it is
 * attached with. The password is zeroed by the caller once the update ends.
 */
class IncrementalSnapshotSource(val file: File, val password: ByteArray)
