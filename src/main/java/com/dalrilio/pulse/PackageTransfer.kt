/*
 * Copies a download stream into an output in 64 KiB chunks, reporting the running total and
 * requiring exactly the expected byte count; read errors become AuthFailure, write errors
 * SyncFileFailure.
 */
package com.dalrilio.pulse

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import javax.net.ssl.SSLException

@Throws(AuthFailure::class, SyncFileFailure::class)
internal fun receivePackageBytes(
    input: InputStream,
    output: OutputStream,
    expected: Long,
    checkpoint: () -> Unit = {},
    onBytes: (Long) -> Unit = {},
) {
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        checkpoint()
        val read = try {
            input.read(buffer)
        } catch (error: SSLException) {
            throw AuthFailure(tlsFailureCode(error), cause = error)
        } catch (error: IOException) {
            throw AuthFailure("connection_unavailable", cause = error)
        }
        if (read < 0) break
        total += read
        // Checked before writing, so an oversized stream fails without writing the excess chunk.
        if (total > expected) throw SyncFailure("download_size_mismatch")
        try {
            output.write(buffer, 0, read)
        } catch (error: IOException) {
            throw SyncFileFailure(error)
        }
        onBytes(total)
    }
    checkpoint()
    // Catches a stream that ended short, e.g. 900 bytes read when 1000 were expected.
    if (total != expected) throw SyncFailure("download_size_mismatch")
}
