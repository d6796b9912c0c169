package com.dalrilio.pulse

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow

val workingDataUpdates = MutableStateFlow(0L)

/**
 * Throws IllegalStateException unless counts match meta, the catalog is non-empty with valid,
 * unique mr_key values, and every row's mr_key is in the catalog.
 */
fun validateCatalog(rows: List<OverviewRow>, catalog: List<RepresentativeRow>, meta: PackageMetadata) {
    val keys = catalog.map { it.mr_key }.toSet()
    check(rows.size == meta.row_count && catalog.size == meta.representative_count && catalog.isNotEmpty() &&
        catalog.all { it.mr_id > 0 && it.name.isNotBlank() && it.mr_key.matches(Regex("[a-f0-9]{64}")) } &&
        keys.size == catalog.size && rows.all { it.mr_key in keys })
}

fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input -> val buffer = ByteArray(65_536)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    // Two lowercase hex digits per byte, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
